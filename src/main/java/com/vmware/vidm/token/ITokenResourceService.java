/*
 * One asynchronous call, completing with no value, to revoke a tenant user's tokens.
 */
package com.vmware.vidm.token;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ITokenResourceService {
    CompletableFuture<Void> revokeTokensForUser(final String tenantName,
            final UUID userId);
}
