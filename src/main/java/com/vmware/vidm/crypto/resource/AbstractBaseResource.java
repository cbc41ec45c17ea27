/*
 * Shared base for crypto HTTP resources. It supplies an injected cache client and two executors,
 * one for general business operations and one qualified for key generation. Subclasses pass a
 * computed result through replenishCache, which stores it under a key only when the request opts
 * in via a header. They use the static helpers to build the certificate cache key that matches
 * such entries.
 */
package com.vmware.vidm.crypto.resource;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.Paths;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.eecache.KeyBuilder;

import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(AbstractBaseResource.class);

    private static final String X_TENANT_ID = "x-tenant-id";


    /** Constants for openapi documentation */
    protected static final String APPLICATION_JSON = "application/json";
    protected static final String TEXT_PLAIN = "text/plain";
    protected static final String INTERNAL_SERVER_ERROR_MSG = "Internal server error";


    @Autowired
    protected EECacheClient cacheClient;

    /**
     * Lifetime of cache entries in seconds; it defaults to 3600 when the property is unset.
     */
    @Value("${crypto.eecache.entry.expiration.time.in.seconds:3600}")
    private int eeCacheEntryExpirationTimeInSeconds;

    @Autowired
    @Qualifier("businessOperationsExecutorCrypto")
    protected ContextPassingExecutor executor;

    @Autowired
    @Qualifier("keyGenerationBusinessOperationsExecutorCrypto")
    protected ContextPassingExecutor keyGenExecutor;

    /**
     * Returns the passed in result while replenishing the cache if caches are enabled
     * @param routingContext the routing context
     * @param key the key to use to replenish the cache
     * @param result the result to return and store
     * @return the result passed in
     */
    <T> T replenishCache(RoutingContext routingContext, String key, T result) {
        // Boolean.parseBoolean is true only for "true" in any letter case. A missing header (null)
        // or any other value skips caching, and the result is returned unchanged either way.
        if (Boolean.parseBoolean(routingContext.request().getHeader("x-vidm-eecache-enabled"))) {
            log.debug("Replenishing cache for the key: {}.", key);
            cacheClient.setQuietly(key, eeCacheEntryExpirationTimeInSeconds, result);
        }
        return result;
    }

    /**
     * Fills the template's placeholders with the fixed certificate accept type, the tenant id and
     * the container type, so equal inputs always give the same key.
     */
    public static String asCertCacheKey(final String tenantId, final String keyContainerType) {
        return new KeyBuilder("GET-CERT--{x-accept-type}--{x-tenant-id}--{keyContainerType}")
                .withAcceptType("application/vnd.vmware.vidm.crypto.certificate+json")
                .withVariable(X_TENANT_ID, tenantId)
                .withVariable(Paths.KEY_CONTAINER_TYPE_PATH_VAR, keyContainerType)
                .build();
    }

    public static String asCertCacheKeyLowerCase(final String tenantId, final KeyContainerType keyContainerType) {
        final String systemText = KeyContainerType.SYSTEM.name().toLowerCase();
        // For SYSTEM the tenant slot holds "system" instead of the tenant id, so every tenant
        // shares one system cert key. For example, (t1, SYSTEM) becomes asCertCacheKey("system",
        // "system"), while any other type keeps the tenant id, such as asCertCacheKey("t1", "x").
        final String path = keyContainerType == KeyContainerType.SYSTEM ? systemText : tenantId;

        return asCertCacheKey(path, keyContainerType.name().toLowerCase());
    }

}
