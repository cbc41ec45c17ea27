/*
 * Asynchronous per-tenant federation queries: resolving a rule set from an auth-resolution
 * request, and fetching a user's login-failure context by UUID.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.federation.internal.AuthResolutionRequestMedia;
import com.vmware.vidm.federation.internal.AuthResolutionResponseMedia;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface IFederationService {
    CompletableFuture<AuthResolutionResponseMedia> resolveRuleSet(String tenant, AuthResolutionRequestMedia arRequest);

    CompletableFuture<LoginFailureContextMedia> getLoginFailureContext(String tenant, UUID userId);
}
