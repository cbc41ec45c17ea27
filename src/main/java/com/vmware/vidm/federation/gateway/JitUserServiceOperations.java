/*
 * Creates or updates a just-in-time user on the SAAS service by posting a JitUserInfoMedia built
 * from a UserContext. The caller passes the tenant, the attribute map to send, and a flag saying
 * whether admin rule set ids go into the request. The result is a future carrying the media
 * returned by the service, with no extra error handling added here.
 */
package com.vmware.vidm.federation.gateway;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.restapi.manager.media.user.JitUserInfoMedia;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.federation.login.JitUserDomainMissingException;
import com.vmware.vidm.federation.login.context.UserContext;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.lang.NonNull;

/**
 * Calls /SAAS/users/jit
 */
@Gateway(service = "SAAS", version = Version.V1_0)
public class JitUserServiceOperations {

    /**
     * Relative path appended to the base URI for every call.
     */
    @VisibleForTesting
    static final String JIT_SERVICE_API_PATH = "/users/jit";

    private final URI uri;
    private final AuthProvider authProvider;
    private final HttpClient client;

    public JitUserServiceOperations(@NonNull final URI uri, @NonNull final HttpClient client,
                                    @NonNull final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    public CompletableFuture<JitUserInfoMedia> createOrUpdateUser(final String tenantId, final UserContext userContext,
                                                                  final Map<String, String> jitUserAttributeMap,
                                                                  boolean includeRuleSetIdsInRequest) {
        // The id is sent as null when the context has no user UUID. A missing domain throws
        // JitUserDomainMissingException right away, before any request is sent, instead of failing
        // the returned future. The administrator flag is true exactly when the admin JIT rule set
        // list is non-null and non-empty.
        JitUserInfoMedia jitUserInfoMedia = new JitUserInfoMedia()
                .withId(userContext.getUserUuid().orElse(null))
                .withUserName(userContext.getUsername())
                .withDomain(userContext.getDomain().orElseThrow(JitUserDomainMissingException::new))
                .withIsAdministrator(CollectionUtils.isNotEmpty(userContext.getAdminJitRuleSetIds()))
                .withAttributes(jitUserAttributeMap)
                .withDynamicUserAttributesEnabled(userContext.isJitDynamicUserAttrsEnabled())
                .withGroupMembershipsEnabled(userContext.isGroupMembershipEnabled())
                .withGroupMemberships(userContext.getGroupMembership());

        // Rule set ids are attached only when the caller asks for them and at least one exists.
        // With the flag false, an admin user is still marked as administrator, but no rule set ids
        // are named.
        if (includeRuleSetIdsInRequest && CollectionUtils.isNotEmpty(userContext.getAdminJitRuleSetIds())) {
            jitUserInfoMedia.withAdminRulesetIds(userContext.getAdminJitRuleSetIds());
        }

        // The same vendor media type is used for the request and the response. Failures from the
        // HTTP client reach the caller unchanged, because no exceptionally handler is chained
        // here.
        return client.target(uri).path(JIT_SERVICE_API_PATH).request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", tenantId)
                .withAccept("application/vnd.vmware.horizon.manager.internal.jit.user.media+json")
                .withContentType("application/vnd.vmware.horizon.manager.internal.jit.user.media+json")
                .post(JitUserInfoMedia.class, jitUserInfoMedia);
    }
}
