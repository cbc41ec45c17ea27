/*
 * Wraps TokenService's per-user revocation for callers of ITokenResourceService and adds logging.
 * A failure is turned into a TokenInternalOperationsException on the returned future.
 */
package com.vmware.vidm.token.resource;

import com.vmware.vidm.token.ITokenResourceService;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.exceptions.TokenInternalOperationsException;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TokenResourceResourceService implements ITokenResourceService {

    private static final Logger log = LoggerFactory.getLogger(TokenResourceResourceService.class);

    private final TokenService tokenService;

    public TokenResourceResourceService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    @Override
    public CompletableFuture<Void> revokeTokensForUser(String tenantId, UUID userId) {
        // On success the service result is discarded and only a debug line is logged. Throwing
        // inside exceptionally makes the returned future complete exceptionally, with the new
        // exception as its cause, so callers still see the failure.
        return tokenService.revokeTokensForUser(tenantId, userId)
                .thenAccept(response -> log.debug("Tokens revoked for tenant id: {}, user id: {}", tenantId, userId))
                .exceptionally(e -> {
                    log.error("Failed to revoke tokens for tenant id: {}, user id: {}", tenantId, userId);
                    throw new TokenInternalOperationsException(e.getMessage(), e);
                });
    }
}
