/*
 * Storage contract for tokens, where most methods take a tenant name. It covers adding and
 * fetching tokens, and revoking them one at a time, by referencing token, by user or set of users,
 * or by OAuth client. It also reads token state and emergency-client tokens, and cleans up expired
 * tokens and old revocation tombstones. Most methods return a CompletableFuture; the two batch
 * revocations, the reference count, the access-time update and the tombstone deletion return
 * directly.
 */
package com.vmware.vidm.token.datastore;

import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenType;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface TokenDataService {

    public CompletableFuture<Token> add(@Valid final Token token);

    public CompletableFuture<Optional<Token>> get(final String tenant, final String tokenId);


    /**
     *
     * @param tenantName name of tenant
     * @param tokenId  id of token
     * @return the number of rows deleted
     */
    public CompletableFuture<Integer> deleteOta(final String tenantName, final String tokenId);

    public CompletableFuture<Void> revokeToken(final String tenant, final String tokenId);

    public CompletableFuture<Void> revokeTokensReferencedBy(final String tenant, final String tokenId);

    public CompletableFuture<Void> revokeTokensForUser(final String tenant, final UUID userId);

    public CompletableFuture<Void> revokeTokensForUsers(final String tenant, final Set<UUID> userId);

     /**
      * The cut-off time is annotated nullable, so callers may omit it and implementations must
      * accept null.
      */
     public CompletableFuture<Void> revokeTokensForUsersPriorToDate(final String tenant, final Set<UUID> userIds, @Nullable final LocalDateTime cutOffTime);


    CompletableFuture<Void> revokeTokensForOAuthClient(String tenant, UUID clientId);

    /**
     * Overload keyed by OAuth client id. It returns void rather than a future, so its work is tied
     * to the calling thread.
     */
    void fetchAndRevokeTokensInBatches(String tenant, UUID clientId);

    /**
     * Overload keyed by user id with a cut-off time. Unlike revokeTokensForUsersPriorToDate, this
     * cut-off carries no nullable annotation.
     */
    void fetchAndRevokeTokensInBatches(String tenant, UUID userId, LocalDateTime cutOffTime);

    public CompletableFuture<Optional<TokenState>> getTokenState(final String tenant, final String tokenId);

    public CompletableFuture<List<Token>> getEmergencyClientTokens(final String tenant);

    public CompletableFuture<List<Token>> getEmergencyClientTokensForClient(final String tenant, final UUID clientId);

    CompletableFuture<Boolean> checkIfTokenIsRevoked(@Valid Token token);


    /**
     * Uses a numeric Integer id, unlike the string token ids above, and returns its count
     * synchronously.
     */
    public Integer getCountOfTokenReferences(final String tenant, final Integer id, final TokenType tokenType);

    public Integer updateLastAccessTime(final String tenant, final Integer id, final LocalDateTime accessTime);

    /**
     * Clean-up expired/revoked tokens after the retention period.
     * @param tenant name of tenant
     * @return the number of rows deleted
     */
    public CompletableFuture<Integer> cleanUpExpiredTokensAfterPolicyRetentionPeriod(final String tenant);

    /**
     * Deletes revocation tombstones older than the configured age. Runs on a schedule.
     */
    void deleteOldRevocationTombstones();

}
