package com.vmware.vidm.accesscontrol;

import jakarta.annotation.Nonnull;

import java.util.concurrent.CompletableFuture;

/**
 * Interface defining the methods to be used for retrieving data to access control overflow token.
 */
@Nonnull
public interface ExpandTokenDataService {
    /**
     * Create an JTI record that will hold the expanded token claims until the "expiresAt" provided.
     * @param jti jti
     * @param expandedTokenClaims expandedTokenClaims
     * @param expiresAt expiry in epoch seconds
     * @return the OverflowToken
     */
    CompletableFuture<OverflowToken> createExpandedToken(final String jti, final String expandedTokenClaims, final long expiresAt);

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
