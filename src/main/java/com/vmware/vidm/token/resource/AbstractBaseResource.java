/*
 * Holds the executor and the revocation-check cache-key helpers that the token resources share.
 * Subclasses run their handlers on the injected executor. Revocation answers are cached under one
 * key pattern, and only the accept type changes, so the plain-text answer and the media-typed
 * answer for the same token sit under separate keys.
 */
package com.vmware.vidm.token.resource;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.eecache.KeyBuilder;

import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base resource class that groups the common dependencies of all the service resources.
 */
public abstract class AbstractBaseResource {
    public static final String TOKEN_ID_PATH_PARAM = "tokenId";
    /**
     * Five minutes, which is 300 seconds, cast to int because the cache client's setQuietly takes
     * this value as the entry expiration.
     */
    public static final int EECACHE_TOKEN_REVOCATION_ENTRY_EXPIRATION_SECONDS =
            (int) TimeUnit.MINUTES.toSeconds(5);
    public static final String EECACHE_GET_TOKEN_REVOCATION_KEY_PATTERN =
            "GET-REVOCATION-CHECK-{x-tenant-id}-{x-accept-type}-{tokenId}";

    /**
     * Injected by Spring from the named bean, so it is null until injection completes; the
     * subclasses pass it to every async stage they create.
     */
    @Autowired
    @Qualifier("businessOperationsExecutorToken")
    protected ContextPassingExecutor executor;

    /**
     * Builds the key for the text/plain revocation answer, the key AuthTokenResource both reads
     * and writes.
     */
    protected String asTokenRevocationCheckStringKey(String tenantId, String tokenId) {
        return new KeyBuilder(EECACHE_GET_TOKEN_REVOCATION_KEY_PATTERN)
                .withTenantId(tenantId)
                .withAcceptType(MediaType.TEXT_PLAIN)
                .withVariable(TOKEN_ID_PATH_PARAM, tokenId)
                .build();
    }

    /**
     * Builds the same key with the media-typed accept type; it is static so it can be called
     * without a resource instance.
     */
    public static String asTokenRevocationCheckMediaKey(String tenantId, String tokenId) {
        return new KeyBuilder(EECACHE_GET_TOKEN_REVOCATION_KEY_PATTERN)
                .withTenantId(tenantId)
                .withAcceptType("application/vnd.vmware.vidm.token.state+json")
                .withVariable(TOKEN_ID_PATH_PARAM, tokenId)
                .build();
    }
}
