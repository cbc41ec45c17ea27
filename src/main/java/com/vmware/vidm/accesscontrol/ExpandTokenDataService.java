package com.vmware.vidm.accesscontrol;

import jakarta.annotation.Nonnull;

import java.util.concurrent.CompletableFuture;

/**
 * Interface defining the methods to be used for retrieving data to access control overflow token.
 */
@Nonnull
public interface ExpandTokenDataService {
    /**
     * Create an JTI record that will be associated with the "tenant_id", "client_id" and "valid_to" provided.
     * @param tenantId tenantId
     * @param clientId clientId
     * @param validTo valid_to
     * @return the OverflowToken
     */
    CompletableFuture<OverflowToken> createExpandedToken(final String tenantId, final String clientId, final long validTo);

    /**
     * Create an JTI record that will be saved to DB.
     *
     * @param token the overflow token
     * @return the overflow token
     */
    CompletableFuture<OverflowToken> createExpandedToken(OverflowToken token);

    /**
     * Retrieve JTI if exists in the DB.
     *
     * @param jti the id of the overflow token
     * @return the OverflowToken if found
     */
    CompletableFuture<OverflowToken> getExpandedTokenByJti(String jti);

    /**
     * Deletes all expired access control overflow tokens
     */
    CompletableFuture<Void> deleteExpiredTokens();
}
