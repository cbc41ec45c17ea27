package com.vmware.vidm.usergroup.token;

import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.token.RevocationsOperations;
import com.vmware.vidm.token.UserRevocationMedia;
import com.vmware.vidm.usergroup.AbstractGateway;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Calls the token service over the gateway mesh to revoke the tokens of users.
 */
@Component
public class TokenGateway extends AbstractGateway {

    private static final Logger log = LoggerFactory.getLogger(TokenGateway.class);

    private final RevocationsOperations revocationsOperations;

    @Autowired
    public TokenGateway(@Lazy RevocationsOperations revocationsOperations) {
        this.revocationsOperations = revocationsOperations;
    }

    /**
     * Revokes every token of the user in the tenant. A failed call is logged and the returned
     * future fails with it.
     */
    public CompletableFuture<Response> revokeTokensByUserId(String tenantId, UUID userId) {
        log.debug("Revoking tokens of user {} in tenant {}", userId, tenantId);
        return revocationsOperations.forTenant(tenantId)
                .revokeTokens(new UserRevocationMedia(userId))
                .exceptionally(this::logAndRethrowException);
    }
}
