package com.vmware.vidm.common.auth.token;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Describes the interface that must be implemented by any class
 * that is intended to be used as a callback for
 * AuthTokenServerGateway to check token revocation.
 * <p>
 * We expect the underlying service to return NOT_FOUND error
 * for non-existent token-ids.
 */
@FunctionalInterface
public interface AuthTokenRevocationCheckService {
    /**
     * An empty answer becomes ERROR. A failure whose cause is ScNotFoundException becomes
     * NOT_FOUND.
     */
    CompletableFuture<Optional<Boolean>> isRevoked(final Token authToken);
}
