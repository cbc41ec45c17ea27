/*
 * Coordinates token lifecycle operations over TokenDataService and AuditService, with every async
 * stage on one injected executor. New tokens are checked by the field validator, then the
 * duplicate check, then stored, then the referenced token's last access time is updated, then
 * creation may be audited. Updates re-run only the field validator and store again with a new
 * modified date. Revocations call the data service and record a success or failure audit when that
 * call finishes, and the caller's future keeps the store result unless the audit itself throws.
 * Lookups turn a missing token into TokenNotFoundException.
 */
package com.vmware.vidm.token;

import static com.vmware.vidm.token.datastore.model.TokenState.REVOKED;
import static com.vmware.vidm.token.exception.TokenNotFoundException.withTokenId;
import static java.lang.Boolean.TRUE;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.validation.AbstractValidator;
import com.vmware.vidm.token.audit.AuditService;
import com.vmware.vidm.token.datastore.TokenDataService;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.utils.ExceptionMessageUtil;
import com.vmware.vidm.token.validation.TokenDuplicateValidator;
import com.vmware.vidm.token.validation.TokenValidator;

import jakarta.validation.Valid;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@ParametersAreNonnullByDefault
@Service("tokenServiceInternal")
@Validated
public class TokenService {
    private static final Logger log = LoggerFactory.getLogger(TokenService.class);

    static final int ONE_TIME_TOKEN_LENGTH = 32;
    static final int OTA_GENERATION_ITERATION_COUNT = 10_000;
    /**
     * Client id that, with the EMERGENCY sub type, decides in auditTokenGeneration which access
     * tokens get a creation audit.
     */
    public static final String TOKEN_EXCHANGE_INTERNAL_OAUTH_CLIENT_ID = "64842493-6191-430c-be1c-76d9617b3462";

    /**
     * Executor on which all async continuations in this class run.
     */
    private ContextPassingExecutor executor;
    private TokenDataService tokenDataService;
    private AuditService auditService;

    @Autowired
    public TokenService(TokenDataService tokenDataService,
            AuditService auditService,
            @Qualifier("businessOperationsExecutorToken") ContextPassingExecutor executor) {
        this.executor = executor;
        this.tokenDataService = tokenDataService;
        this.auditService = auditService;
    }

    /**
     * The field validator runs first; if it throws, the returned future fails and the duplicate
     * check against the data store never runs. On success the future holds the token as returned
     * by the duplicate validator.
     */
    public CompletableFuture<Token> validateToken(@Valid Token token) {
        if (log.isDebugEnabled())
            log.debug("Received call to validate tokenId: {}", token.getTokenId());
        return CompletableFuture.supplyAsync(() -> new TokenValidator(executor, token), executor)
                .thenComposeAsync(AbstractValidator::validateAndThrow, executor)
                .thenApplyAsync(validToken -> new TokenDuplicateValidator(executor, tokenDataService, validToken),
                        executor)
                .thenComposeAsync(AbstractValidator::validateAndThrow, executor);
    }

    private CompletableFuture<Token> saveToken(@Valid Token token) {
        if (log.isDebugEnabled())
            log.debug("Received call to save token: {}", token.getTokenId());
        // Modified and last-access times start equal to the creation time, so a new token looks
        // untouched until it is updated or used.
        token.setModifiedDate(token.getCreatedDate());
        token.setLastAccessTime(token.getCreatedDate());
        // Order matters: the token is stored first, then its referenced token's last access is
        // updated, then creation is audited. A failure in add skips both later steps.
        return CompletableFuture.supplyAsync(() -> token, executor)
                .thenComposeAsync(validToken -> tokenDataService.add(validToken), executor)
                .thenComposeAsync(this::updateLastAccessTime, executor)
                .thenComposeAsync(this::auditTokenGeneration, executor);
    }

    /**
     * Persists the supplied token object to the data-store.
     * This method checks if token is already revoked
     */
    public CompletableFuture<Token> checkRevocationAndSaveToken(@Valid Token token) {
        log.info("Received call to update and save token: {}, createdTime: {}", token.getTokenId(),
                token.getCreatedDate());
        // Unlike addToken, this path skips validateToken. A token already marked revoked in the
        // store is saved with REVOKED state instead of being reactivated by this save.
        return tokenDataService.checkIfTokenIsRevoked(token).thenComposeAsync(isRevoked -> {
            if (TRUE.equals(isRevoked)) {
                log.info("Token with Id: {}, userId: {}, oauthClient: {} is already revoked",
                        token.getTokenId(),
                        token.getUserId(),
                        token.getOauthClientId());
                token.setState(REVOKED);
            }
            return completedFuture(token);
        }, executor).thenComposeAsync(this::saveToken, executor);
    }

    /**
     * Persists the supplied token object to the data-store.
     */
    public CompletableFuture<Token> addToken(@Valid Token token) {
        if (log.isDebugEnabled())
            log.debug("Received call to add token: {}", token.getTokenId());
        // Validation must fully succeed before saveToken runs, so a rejected token is never stored
        // or audited.
        return validateToken(token).thenCompose(this::saveToken);
    }

    public CompletableFuture<Token> getToken(String tenantId, String tokenId) {
        log.debug("Received call to get token: {}", tokenId);
        return tokenDataService.get(tenantId, tokenId)
                .thenApplyAsync(tokenOptional -> {
                    log.debug("Token found: {} for tokenId: {}", tokenOptional.isPresent(), tokenId);
                    // An absent token fails the future with TokenNotFoundException for this id,
                    // not a null or empty result.
                    return tokenOptional.orElseThrow(() -> withTokenId(tokenId));
                }, executor);
    }

    public CompletableFuture<List<Token>> getEmergencyClientTokens(String tenantId) {
        log.debug("Received call to get emergency client tokens for tenantId: {}", tenantId);
        return tokenDataService.getEmergencyClientTokens(tenantId);
    }

    public CompletableFuture<List<Token>> getEmergencyClientTokensForClient(String tenantId, UUID oauthClientId) {
        log.debug("Received call to get emergency client tokens for tenantId: {} and oauthClientId: {}", tenantId,
                oauthClientId);
        return tokenDataService.getEmergencyClientTokensForClient(tenantId, oauthClientId);
    }

    public CompletableFuture<Void> revokeToken(String tenantId, String tokenId, boolean revokeReferencedTokens) {
        log.info("Received call to revoke token: {} with revokeReferencedTokens: {}", tokenId,
                revokeReferencedTokens);
        // Audits both outcomes; the failure audit carries the message that ExceptionMessageUtil
        // extracts from the throwable.
        CompletableFuture<Void> revokeTokenFuture = tokenDataService.revokeToken(tenantId, tokenId)
                .whenCompleteAsync((none, throwable) -> {
                    if (throwable == null) {
                        auditService.auditTokenRevocationById(tenantId, true, tokenId, empty());
                    } else {
                        auditService.auditTokenRevocationById(tenantId, false, tokenId,
                                ExceptionMessageUtil.getExceptionMessage(throwable));
                    }
                }, executor);
        // Without referenced-token revocation, the caller gets the single revocation and its
        // audit.
        if (!revokeReferencedTokens)
            return revokeTokenFuture;

        // Referenced tokens are revoked only after the main revocation succeeds. If it fails,
        // thenCompose skips the second call, but the handler below still sees that failure, so a
        // second failure audit is written by reference id.
        return revokeTokenFuture.thenCompose(none -> tokenDataService.revokeTokensReferencedBy(tenantId, tokenId))
                .whenCompleteAsync((none, throwable) -> {
                    if (throwable == null) {
                        auditService.auditTokenRevocationByReferenceTokenId(tenantId, true, tokenId, empty());
                    } else {
                        // This branch takes its message from the cleansed exception, not from
                        // ExceptionMessageUtil as the other revocation audits do.
                        Throwable cleansedException = ExceptionUtils.cleanse(throwable);
                        auditService.auditTokenRevocationByReferenceTokenId(tenantId, false, tokenId,
                                Optional.ofNullable(cleansedException.getMessage()));
                    }
                }, executor);
    }

    public CompletableFuture<Void> revokeTokensForUser(String tenantId, UUID userId) {
        log.info("Received call to revoke tokens for user: {}", userId);
        return tokenDataService.revokeTokensForUser(tenantId, userId)
                .whenCompleteAsync((none, throwable) -> {
                    if (throwable == null) {
                        // User ids are audited as strings.
                        auditService.auditTokenRevocationByUserId(tenantId, true, userId.toString(), empty());
                    } else {
                        auditService.auditTokenRevocationByUserId(tenantId, false, userId.toString(),
                                ExceptionMessageUtil.getExceptionMessage(throwable));
                    }
                }, executor);
    }

    public CompletableFuture<Void> revokeTokensForUsers(String tenantId, Set<UUID> userIds) {
        log.info("Received call to revoke tokens for users: {}", userIds);
        return doRevokeTokensForUsers(tenantId, userIds, empty());
    }

    public CompletableFuture<Void> revokeTokensForUsersPriorToDate(String tenantId,
            Set<UUID> userIds,
            LocalDateTime maxCreatedDate) {

        log.info("Received call to revoke tokens for users: {} and prior to the date: {}", userIds, maxCreatedDate);
        // Same path as revokeTokensForUsers, but the present date picks the data service call
        // limited to tokens created before it.
        return doRevokeTokensForUsers(tenantId, userIds, of(maxCreatedDate));
    }

    public CompletableFuture<Void> revokeTokensForOAuthClient(String tenantId, UUID oauthClientId) {
        log.info("Received call to revoke tokens for OAuthClient: {}", oauthClientId);
        return tokenDataService.revokeTokensForOAuthClient(tenantId, oauthClientId)
                .whenCompleteAsync((none, throwable) -> {
                    if (throwable == null) {
                        auditService.auditTokenRevocationByOAuthClientId(tenantId, true, oauthClientId.toString(),
                                empty());
                    } else {
                        auditService.auditTokenRevocationByOAuthClientId(tenantId, false,
                                oauthClientId.toString(),
                                ExceptionMessageUtil.getExceptionMessage(throwable));
                    }
                }, executor);
    }

    public CompletableFuture<TokenState> getTokenState(String tenantId, String tokenId) {
        // A missing token fails the future with TokenNotFoundException.
        return tokenDataService.getTokenState(tenantId, tokenId)
                .thenApplyAsync(tokenStateOptional -> tokenStateOptional
                        .orElseThrow(() -> withTokenId(tokenId)),
                        executor);
    }

    @Deprecated
    public CompletableFuture<Optional<Boolean>> isRevoked(String tenantId, String tokenId) {
        // Unlike getTokenState, a missing token gives an empty Optional, not an exception; a
        // present state maps to true only for REVOKED.
        return tokenDataService.getTokenState(tenantId, tokenId)
                .thenApplyAsync(tokenStateOptional -> tokenStateOptional
                        .map(state -> REVOKED == state),
                        executor);
    }

    private CompletableFuture<Void> doRevokeTokensForUsers(String tenantId,
            Set<UUID> userIds,
            Optional<LocalDateTime> maxCreatedDate) {
        // Optional presence picks which data service call runs; both share the one audit handler
        // below.
        return (maxCreatedDate.isPresent()
                ? tokenDataService.revokeTokensForUsersPriorToDate(tenantId, userIds, maxCreatedDate.get())
                : tokenDataService.revokeTokensForUsers(tenantId, userIds))
                        .whenCompleteAsync((none, throwable) -> {
                            // Ids are turned into strings for the audit on both success and
                            // failure.
                            Set<String> userStringIds = userIds.stream()
                                    .map(UUID::toString)
                                    .collect(Collectors.toSet());
                            if (throwable == null) {

                                auditService.auditTokenRevocationByUserIds(tenantId, true, userStringIds, empty());

                            } else {
                                auditService.auditTokenRevocationByUserIds(tenantId, false, userStringIds,
                                        ExceptionMessageUtil.getExceptionMessage(throwable));
                            }
                        }, executor);
    }

    /**
     * Synchronous pass-through, unlike the other lookups, which return futures.
     */
    public Integer getCountOfTokenReferences(final String tenantId,
            final Integer referenceTokenInternalId,
            final TokenType tokenType) {
        return tokenDataService.getCountOfTokenReferences(tenantId, referenceTokenInternalId, tokenType);
    }

    public CompletableFuture<Token> updateLastAccessTime(final Token token) {
        // Only a token that references another token triggers an update: the referenced token's
        // last access is set to this token's creation time. Other tokens pass through unchanged.
        if (token.getReferenceTokenInternalId() != null) {
            tokenDataService.updateLastAccessTime(token.getTenantId(),
                    token.getReferenceTokenInternalId(),
                    token.getCreatedDate());
        }
        return completedFuture(token);
    }

    private CompletableFuture<Token> validateTokenUpdate(@Valid Token token) {
        if (log.isDebugEnabled())
            log.debug("Received call to validate being updated, tokenId: {}", token.getTokenId());
        // Only the field validator runs here. There is no duplicate check, because the token being
        // updated is expected to exist already.
        return CompletableFuture.supplyAsync(() -> new TokenValidator(executor, token), executor)
                .thenComposeAsync(AbstractValidator::validateAndThrow, executor);
    }

    private CompletableFuture<Token> updateTokenModel(@Valid Token token) {
        if (log.isDebugEnabled())
            log.debug("Received call to update token: {}", token.getTokenId());
        // withModifiedDate is applied before the token is stored through the same add call that
        // saveToken uses for new tokens.
        token.withModifiedDate();
        return CompletableFuture.supplyAsync(() -> token, executor)
                .thenComposeAsync(validToken -> tokenDataService.add(validToken), executor);
    }

    public CompletableFuture<Token> updateToken(@Valid Token token) {
        if (log.isDebugEnabled())
            log.debug("Received call to update token: {}", token.getTokenId());
        // A failed validation means updateTokenModel never runs and nothing is stored.
        return validateTokenUpdate(token).thenCompose(this::updateTokenModel);
    }

    public CompletableFuture<Token> auditTokenGeneration(final Token token) {

        // Access tokens are audited only if their sub type is EMERGENCY or their client id equals
        // the internal constant. Every other type, including a null type, is always audited. For
        // example, an ACCESS_TOKEN with an ordinary client id and no sub type skips the audit.
        if (token.getTokenType() != null && TokenType.ACCESS_TOKEN.equals(token.getTokenType())) {

            if ((token.getTokenSubType() != null && TokenSubType.EMERGENCY.equals(token.getTokenSubType()))
                    || (token.getOauthClientId() != null
                            && (TOKEN_EXCHANGE_INTERNAL_OAUTH_CLIENT_ID.equals(token.getOauthClientId().toString())))) {
                return auditService.auditTokenGeneration(token, Audit.Type.CREATE)
                        .thenApply(audit -> token);
            }

        } else {
            // Audit for all other token types
            return auditService.auditTokenGeneration(token, Audit.Type.CREATE)
                    .thenApply(audit -> token);
        }
        // Reached only by access tokens that matched neither audit condition.
        return completedFuture(token);
    }
}
