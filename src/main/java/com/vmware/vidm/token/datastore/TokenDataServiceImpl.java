/*
 * Stores, reads, revokes and cleans up tokens through a token repository and a revocation
 * tombstone repository, and most repository calls run on injected executors behind
 * CompletableFutures. Revocation methods mark matching token rows revoked and save revocation
 * tombstones. A token can later be checked against those tombstones by tenant, creation date,
 * token id, reference token id, OAuth client or user. Reads drop expired or idle tokens, refresh
 * the last access time of idle-TTL tokens, and map the stored integer reference id back to the
 * reference token id; add does the reverse mapping, with linear-backoff retries for one-time
 * tokens. Expired tokens are deleted in bounded pages per token type under an optional per-tenant
 * retention interval, and a scheduled task deletes tombstones older than a configured age.
 */
package com.vmware.vidm.token.datastore;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.TenantConfigurationDataService;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.model.TokenRetention;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.retry.backoff.BackoffStrategy;
import com.vmware.vidm.token.datastore.exception.ReferenceTokenNotFoundException;
import com.vmware.vidm.token.datastore.model.RevocationTombstone;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.datastore.repository.RevocationTombstoneRepository;
import com.vmware.vidm.token.datastore.repository.TokenRepository;
import com.vmware.vidm.token.datastore.util.ExceptionUtil;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.descriptor.java.IntegerJavaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class TokenDataServiceImpl implements TokenDataService {

    private static final Logger log = LoggerFactory.getLogger(TokenDataServiceImpl.class);
    /**
     * Matched case-insensitively as a substring of the configured dialect by
     * isLimitQuerySupported, which picks the batched tombstone delete.
     */
    private static final String MYSQL_DIALECT = "MySQL";
    /**
     * Value written into every failure metric that createAndPublishMetric publishes, so each
     * failure counts as one.
     */
    private static final Integer FAILURE_COUNT = 1;

    /**
     * Only used to decide whether old tombstones are deleted with a LIMIT loop or in one
     * statement.
     */
    @Value("${token.datastore.sessionFactory.hibernate.dialect}")
    private String dialect;

    /**
     * deleteExpiredTokens stops once its running total reaches this value, but only after a whole
     * pass, so one call can exceed it by less than one page (limit 300, max 1000: 300, 600, 900,
     * 1200).
     */
    @Value("${token.delete.expired.tokens.max.limit:1000}")
    private Integer expiredTokenDeletionMaxLimit;

    /**
     * Page size for each expired-token fetch; a pass that deletes exactly this many rows is taken
     * as a sign that more may remain.
     */
    @Value("${token.delete.expired.tokens.limit:100}")
    private Integer expiredTokenDeletionLimit;

    /**
     * Row cap per tombstone delete statement on MySQL; cleanUpOldRevocationTombstones repeats the
     * statement while a run deletes exactly this many.
     */
    @Value("${revocation.delete.old.tombstones.limit:1000}")
    private Integer oldTombstoneDeletionLimit;

    /**
     * Tombstones created more than this many minutes before the cleanup run are deleted.
     */
    @Value("${revocation.tombstone.age.threshold.minutes:120}")
    private Integer oldTombstoneAgeThresholdMinutes;

    /**
     * Number of tombstones per saveAll call in doRevokeTokensForUsers.
     */
    @Value("${revoke.by.userids.batch.size:100}")
    private Integer revokeByUserIdsBatchSize;

    /**
     * Used as the retry limit only when a ONE_TIME_TOKEN is added; every other token type gets a
     * retry limit of 0.
     */
    @Value("${ota.generation.ref.token.fetch.retry.limit:7}")
    private Integer otaGenerationReferenceTokenFetchRetryLimit;

    /**
     * Executor for reads, revocations, cleanup and reference-id lookups.
     */
    private final ContextPassingExecutor executor;
    /**
     * Separate executor used only for the steps of add, including the final save.
     */
    private final ContextPassingExecutor addTokenExecutor;
    private final TokenRepository tokenRepository;
    private final RevocationTombstoneRepository revocationTombstoneRepository;
    private final MetricsPublisher metricsPublisher;
    /**
     * Source of the per-tenant TokenRetention policy used by expired-token cleanup.
     */
    private final TenantConfigurationDataService tenantConfigurationDataService;

    /**
     * Page size used by fetchAndRevokeTokensInBatches when paging through token ids of an OAuth
     * client.
     */
    @Value("${revoke.by.oauthclientid.batch.size:5000}")
    private int pageSize;

    @VisibleForTesting
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The two executors are told apart by qualifier name; all collaborators are required and kept
     * in final fields.
     */
    @Autowired
    public TokenDataServiceImpl(TokenRepository tokenRepository, RevocationTombstoneRepository revocationTombstoneRepository,
            @Qualifier("dbOperationsExecutorToken") ContextPassingExecutor executor,
            @Qualifier("dbAddTokenOperationsExecutor") ContextPassingExecutor addTokenExecutor,
            MetricsPublisher metricsPublisher, TenantConfigurationDataService tenantConfigurationDataService) {
        this.tokenRepository = tokenRepository;
        this.revocationTombstoneRepository = revocationTombstoneRepository;
        this.executor = executor;
        this.addTokenExecutor = addTokenExecutor;
        this.metricsPublisher = metricsPublisher;
        this.tenantConfigurationDataService = tenantConfigurationDataService;
    }

    /**
     * Resolves the reference token's integer id when a referenceTokenId is set, links it on the
     * token, then saves. The future yields whatever tokenRepository.save returns, and repository
     * failures pass through ExceptionUtil.convertAndThrow.
     */
    @Override
    public CompletableFuture<Token> add(Token token) {
        // First locate internal Integer Id of reference token.
        // In case referenced token state or internal id in cache is inconsistent with the DB,
        // we will ignore the referenceTokenInternalId and continue persisting new token with current
        // reference token id regardless.
        CompletableFuture<Optional<Integer>> referenceTokenIntegerIdFuture = CompletableFuture.completedFuture(
                Optional.empty());

        if (StringUtils.isNotEmpty(token.getReferenceTokenId())) {
            // One-time tokens may be retried up to otaGenerationReferenceTokenFetchRetryLimit
            // times with GetReferenceTokenIntegerIdBackoffStrategy delays; other types get a
            // single lookup.
            referenceTokenIntegerIdFuture = getReferenceTokenIntegerId(token,
                    token.getTokenType() == TokenType.ONE_TIME_TOKEN ? otaGenerationReferenceTokenFetchRetryLimit : 0)
                    .thenApplyAsync(optionalId -> {
                        // An empty result only logs a warning here and is passed on as empty, so
                        // the save still happens.
                        if (optionalId.isEmpty()) {
                            log.warn("Cannot find referenceTokenId {} for token {} during adding token to DB.",
                                    token.getReferenceTokenId(), token.getTokenId());
                        }

                        return optionalId;
                    }, addTokenExecutor);
        }

        return referenceTokenIntegerIdFuture.thenApplyAsync(referenceTokenIntegerIdOptional -> {
            // Sets null when no id was found, so the token is stored without an internal reference
            // link.
            token.withReferenceTokenInternalId(referenceTokenIntegerIdOptional.orElse(null));
            return tokenRepository.save(token);
        }, addTokenExecutor).exceptionally(ExceptionUtil::convertAndThrow);
    }

    /**
     * Returns the row count reported by the repository's OTA delete; the error is logged with the
     * token id before conversion.
     */
    @Override
    public CompletableFuture<Integer> deleteOta(String tenantId, String tokenId) {
        return CompletableFuture.supplyAsync(() -> {
                log.debug("Deleting of token with tokenId {}", tokenId);
                return tokenRepository.deleteOtaByTenantIdAndTokenId(tenantId, tokenId);
            }, executor)
            .exceptionally(throwable -> {
                log.error("Caught exception during deletion of token with tokenId {}", tokenId, throwable);
                return ExceptionUtil.convertAndThrow(throwable);
            });
    }

    /**
     * The pipeline is: load by tenant and token id, drop the token if it is expired or idle too
     * long, refresh its last access time if it has an idle TTL, then fill referenceTokenId from
     * the stored internal id.
     */
    @Override
    public CompletableFuture<Optional<Token>> get(String tenantId, String tokenId) {

        // The filter turns an expired or idle token into an empty Optional, so the later stages
        // skip it. A missing reference row makes setReferenceTokenIfPresent fail with
        // ReferenceTokenNotFoundException, which reaches exceptionally.
        return CompletableFuture.supplyAsync(() -> tokenRepository.findByTenantIdAndTokenId(tenantId, tokenId), executor)
                .thenApply(tokenOptional -> tokenOptional.filter(this::isTokenStillValidAfterExpiryAndIdleCheck))
                .thenComposeAsync(this::updateLastAccessTimeIfNeeded, executor)
                .thenComposeAsync(this::setReferenceTokenIfPresent,executor)
                .exceptionally(ExceptionUtil::convertAndThrow);
    }

    /**
     * Marks the token row revoked; if no row changed, writes a tombstone keyed by token id
     * instead, so checkIfTokenIsRevoked can still report the revocation.
     */
    @Override
    public CompletableFuture<Void> revokeToken(String tenantId, String tokenId) {
        log.debug("Revoking token for tenantId {}", tenantId);
        // Taken once on the calling thread so the row update and any tombstone carry the same
        // revocation time.
        LocalDateTime revocationTime = LocalDateTime.now(Clock.systemUTC());

        return CompletableFuture.supplyAsync(() -> tokenRepository.revokeToken(tenantId, tokenId, revocationTime), executor)
            .thenAcceptAsync(revokedTokenCount -> {
                // Zero means no row matched the repository's revoke update; any positive count
                // skips the tombstone.
                if (revokedTokenCount == 0) {
                    revocationTombstoneRepository.save(new RevocationTombstone(tenantId, revocationTime).withTokenId(tokenId));
                    log.debug("Token revocation is put in tombstone for tenantId {}", tenantId);
                } else {
                    log.debug("Token revoked for tenantId {}", tenantId);
                }
            }, executor)
            .exceptionally(ExceptionUtil::convertAndThrow);
    }

    /**
     * Revokes every token whose stored reference points at the given reference token, then always
     * saves a tombstone keyed by referenceTokenId. If a stage throws, the later stages are skipped
     * and the future completes with the converted error.
     */
    @Override
    public CompletableFuture<Void> revokeTokensReferencedBy(String tenantId, String referenceTokenId) {
        log.debug("Revoking token for tenantId {} and referenceTokenId {}", tenantId, referenceTokenId);
        // Shared by the row update and the tombstone so both record the same revocation time.
        final LocalDateTime revokedTime = LocalDateTime.now(Clock.systemUTC());
        // Get reference token integer ID.
        return CompletableFuture.supplyAsync(() ->
            tokenRepository.getIdByTokenId(tenantId, referenceTokenId), executor)
            .thenAcceptAsync(id -> {
                // No exception is thrown if the id is not found; the tombstone is saved regardless.
                if (id.isPresent()) {
                    // Revoke the tokens referencing the reference token
                    tokenRepository.revokeTokenByReferenceId(tenantId, id.get(), revokedTime);
                }
            }, executor)
            .thenRunAsync(() ->
                // Save tombstone so that we can check this tombstone when we use any of the nested tokens later
                revocationTombstoneRepository.save(
                    new RevocationTombstone(tenantId, revokedTime).withReferenceTokenId(referenceTokenId)
                ), executor)
            .exceptionally(ExceptionUtil::convertAndThrow);
    }

    /**
     * Revokes all of the user's tokens in one repository call, then always saves a user tombstone
     * with the same timestamp, even when the count is zero.
     */
    @Override
    public CompletableFuture<Void> revokeTokensForUser(String tenantId, UUID userId) {
        log.debug("Revoking token for tenantId {} and userId {}", tenantId, userId);
        final LocalDateTime revokedTime = LocalDateTime.now(Clock.systemUTC());

        return CompletableFuture.supplyAsync(() ->
            tokenRepository.revokeTokenByUserId(tenantId, userId, revokedTime), executor)
            .thenAcceptAsync(revokedTokens -> {
                log.debug("{} tokens revoked for userID {}", revokedTokens, userId);
                revocationTombstoneRepository.save(new RevocationTombstone(tenantId, revokedTime).withUserId(userId));
            }, executor)
            .exceptionally(ExceptionUtil::convertAndThrow);
    }

    /**
     * Passing a null cutoff makes doRevokeTokensForUsers use the revoke without a creation-date
     * bound.
     */
    @Override
    public CompletableFuture<Void> revokeTokensForUsers(String tenantId, Set<UUID> userIds) {
        return doRevokeTokensForUsers(tenantId, userIds, null);
    }

    /**
     * A null maxCreatedDate behaves exactly like revokeTokensForUsers; otherwise the repository's
     * prior-to-date revoke receives the cutoff.
     */
    @Override
    public CompletableFuture<Void> revokeTokensForUsersPriorToDate(String tenantId,
                                                                   Set<UUID> userIds,
                                                                   @Nullable LocalDateTime maxCreatedDate) {
        return doRevokeTokensForUsers(tenantId, userIds, maxCreatedDate);
    }

    /**
     * Saves the client tombstone first, then starts the paged revocation as a separate task on the
     * executor. That task's future is not joined, so the returned future completes once the
     * tombstone is saved and the task is submitted, and batch failures do not reach it.
     */
    @Override
    public CompletableFuture<Void> revokeTokensForOAuthClient(String tenantId, UUID oauthClientId) {
        log.debug("Revoking token for tenantId {} and oauthClientId {}", tenantId, oauthClientId);

        return CompletableFuture.runAsync(() -> {

            // Save revocation tombstone synchronously before revoking tokens
            revocationTombstoneRepository.save(new RevocationTombstone(tenantId, LocalDateTime.now(Clock.systemUTC())).withOauthClientId(oauthClientId));

            fetchAndRevokeTokensInBatchesAsync(tenantId, oauthClientId);
        }, executor)
            .exceptionally(ExceptionUtil::convertAndThrow);
    }

    @Override
    public void fetchAndRevokeTokensInBatches(String tenantId, UUID oauthClientId) {
        // A null revocation datetime selects the two-argument revoke in the paged loop.
        fetchAndRevokeTokensInBatches(tenantId, oauthClientId, null);
    }

    /**
     * Pages through the client's token ids synchronously on the calling thread and revokes each
     * non-empty page. Example: pageSize 5000 and 12000 ids gives pages 0, 1 and 2 of 5000, 5000
     * and 2000; hasNext is false after page 2 and the loop ends.
     */
    @Override
    public void fetchAndRevokeTokensInBatches(String tenantId, UUID oauthClientId, LocalDateTime datetimeForRevocation) {
        // Null marks the first iteration, so the loop starts with PageRequest.of(0, pageSize) and
        // moves on with nextPageable afterwards.
        Page<Integer> tokensBatch = null;

        // Each page may contain at most pageSize records
        do {
            // Nothing was fetched for the first time, fetch the first page
            // Otherwise fetch next page
            Pageable pageable = tokensBatch == null ? PageRequest.of(0, pageSize) : tokensBatch.nextPageable();

            // Only integer ids are fetched, keeping each page small before the bulk update by id.
            tokensBatch = tokenRepository.findIdsByTenantIdAndOauthClientId(tenantId, oauthClientId, pageable);

            if (tokensBatch.hasContent()) {
                List<Integer> tokenIds = tokensBatch.getContent();

                if (!tokenIds.isEmpty()) {

                    // Without a datetime, active tokens on the page are revoked at the current UTC
                    // time; with one, the four-argument overload also receives
                    // datetimeForRevocation, and the log labels it as the before time.
                    if (datetimeForRevocation == null) {
                        Integer revokedTokens = tokenRepository.revokeActiveTokensByIds(tenantId, tokenIds, LocalDateTime.now(Clock.systemUTC()));
                        // Log the progress of revocation
                        log.info("{} tokens revoked for oauthClientId {}, page {} of {} ",
                                revokedTokens, oauthClientId, pageable.getPageNumber(), tokensBatch.getTotalPages());
                    } else {
                        Integer revokedTokens = tokenRepository.revokeActiveTokensByIds(tenantId, tokenIds, datetimeForRevocation, LocalDateTime.now(Clock.systemUTC()));
                        // Log the progress of revocation
                        log.info("{} tokens revoked for oauthClientId {}, page {} of {} , before time {} ",
                                revokedTokens, oauthClientId, pageable.getPageNumber(), tokensBatch.getTotalPages(), datetimeForRevocation);
                    }
                }
            }

        } while (tokensBatch.hasNext());
    }

    /**
     * The current UTC time is passed to the repository so the state lookup can take expiry into
     * account; the Optional is empty when the query returns nothing.
     */
    @Override
    public CompletableFuture<Optional<TokenState>> getTokenState(String tenantId, String tokenId) {
        return CompletableFuture.supplyAsync(() ->
            tokenRepository.getStateByTenantIdAndTokenIdAndExpires(tenantId, tokenId, getCurrentTime()),
            executor);
    }

    /**
     * Returns only ACTIVE tokens with the EMERGENCY subtype for the tenant, across all clients.
     */
    @Override
    public CompletableFuture<List<Token>> getEmergencyClientTokens(String tenantId) {
        return CompletableFuture.supplyAsync(() ->
            tokenRepository.findByTenantIdAndTokenSubTypeAndState(tenantId, TokenSubType.EMERGENCY, TokenState.ACTIVE), executor);
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<List<Token>> getEmergencyClientTokensForClient(String tenantId, UUID oauthClientId) {
        // Same as getEmergencyClientTokens but narrowed to one OAuth client id.
        return CompletableFuture.supplyAsync(() ->
            tokenRepository.findByTenantIdAndTokenSubTypeAndOauthClientIdAndState(tenantId, TokenSubType.EMERGENCY, oauthClientId, TokenState.ACTIVE), executor);
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Boolean> checkIfTokenIsRevoked(@Valid Token tokenToCheck) {
        // Yields true when the tombstone repository counts at least one tombstone matching the
        // token's tenant, creation date, token id, reference token id, OAuth client or user. The
        // first stage only moves the work onto the executor before the count query runs.
        return CompletableFuture
                .supplyAsync(() -> tokenToCheck, executor)
                .thenApplyAsync(token ->
                        IntegerJavaType.ZERO < revocationTombstoneRepository.getRevocationCount(
                                token.getTenantId(),
                                token.getCreatedDate(),
                                token.getTokenId(),
                                token.getReferenceTokenId(),
                                token.getOauthClientId(),
                                token.getUserId()), executor);
    }

    /**
     * Blocks on the tenant configuration future and returns an already completed future: null when
     * there is no configuration or retention is absent or disabled, otherwise the enabled
     * TokenRetention.
     */
    private CompletableFuture<TokenRetention> getTokenRetentionConfig(final String tenantId) {
        final Optional<TenantConfiguration> optTenantConfiguration = tenantConfigurationDataService.get(tenantId).join();
        if (optTenantConfiguration.isEmpty()) {
            log.info("No tenant configuration found for tenantId: {}", tenantId);
            return CompletableFuture.completedFuture(null);
        }
        final TenantConfiguration tenantConfiguration = optTenantConfiguration.get();
        final TokenRetention tokenRetention = tenantConfiguration.getTokenRetention();
        if (tokenRetention == null || !Boolean.TRUE.equals(tokenRetention.isEnabled())) {
            log.info("TenantConfiguration: TokenRetention policy is not present or not enabled for tenantId {}", tenantId);
            return CompletableFuture.completedFuture(null);
        } else {
            log.info("TenantConfiguration: TokenRetention policy is enabled for tenantId {} and has retention period {}",
                    tenantId, tokenRetention.getRetentionInterval());
            return CompletableFuture.completedFuture(tokenRetention);
        }
    }

    /**
     * Deletes expired tokens for one tenant. Without an enabled retention policy it deletes every
     * expired token in one paged sweep. With one, it walks every TokenType and applies the
     * retention interval only to emergency access, refresh and API tokens. On failure it logs,
     * publishes a failure metric and converts the error.
     */
    @Override
    public CompletableFuture<Integer> cleanUpExpiredTokensAfterPolicyRetentionPeriod(final String tenantId) {
        return CompletableFuture.supplyAsync(() -> {
            // Converting through epoch seconds drops the fraction of a second, so 10:15:30.789
            // becomes 10:15:30 and all queries in this run share that value.
            final Instant instant = Instant.ofEpochSecond(LocalDateTime.now(Clock.systemUTC()).toEpochSecond(ZoneOffset.UTC));
            final LocalDateTime currentDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
            log.info("Starting deletion of expired tokens by applying configured policy retention period for tenantId {} at {}.",
                    tenantId, currentDateTime);
            int totalCount = 0;
            // Always page 0: deleted rows drop out of the result, so each pass reads the next
            // expired rows from the start.
            final PageRequest pageRequest = PageRequest.of(0,expiredTokenDeletionLimit);
            // Safe to join here because getTokenRetentionConfig only returns completed futures;
            // the tenant configuration lookup itself blocks this executor thread.
            final TokenRetention tokenRetention = getTokenRetentionConfig(tenantId).join();
            if (tokenRetention == null || !tokenRetention.isEnabled()) {
            //If retention config is not available for the tenant or token retention is disabled, then we just delete
            //all expired tokens.
                log.info("Starting deletion of all expired tokens as retention policy is not enabled for tenantId {}.", tenantId);
                // Case 0 falls through to the default query, which covers all token types for the
                // tenant.
                totalCount = deleteExpiredTokens(0, tenantId, null, currentDateTime,
                        pageRequest, Boolean.FALSE, 0);
                log.info("Deleted {} expired tokens for tenantId {}", totalCount, tenantId);
                return totalCount;
            }

            //retentionPeriod from tenant configuration
            final int retentionPeriod = tokenRetention.getRetentionInterval();

            //Delete expired tokens per token type, with emergency and non-emergency access tokens handled separately.
            for (TokenType tokenType : TokenType.values()) {
                // A TokenType with no case here is skipped, and its expired tokens are not deleted
                // when retention is enabled.
                switch (tokenType) {
                    case SESSION_TOKEN:
                    case ONE_TIME_TOKEN:
                        //For session and one time token, we dont need to apply retentionPeriod, just delete.
                        Integer count = deleteExpiredTokens(2, tenantId, tokenType,
                                currentDateTime, pageRequest,Boolean.FALSE, 0);
                        totalCount += count;
                        log.info("Deleted expired tokens of type {}, tenantId {}, count {}", tokenType, tenantId,count);
                        break;
                    // Emergency tokens are selected by the EMERGENCY subtype with retention
                    // applied; the second call selects access tokens whose subtype is null and
                    // deletes them as soon as they expire.
                    case ACCESS_TOKEN:
                        //For access token, first we should delete Access Tokens of Emergency Access Token type, with retentionPeriod applied.
                        Integer emergencyCount = deleteExpiredTokens(3, tenantId, tokenType,
                                currentDateTime, pageRequest,Boolean.TRUE, retentionPeriod);
                        //And then delete all other access tokens without retentionPeriod applied
                        Integer nonEmergencyCount = deleteExpiredTokens(4, tenantId, tokenType,
                                currentDateTime, pageRequest,Boolean.FALSE, 0);
                        // Both counts are added so the total covers the two access-token sweeps.
                        totalCount += emergencyCount + nonEmergencyCount;
                        log.info("Deleted expired emergency access tokens of tenantId {}, count {}", tenantId, emergencyCount);
                        log.info("Deleted expired non-emergency access tokens of tenantId {}, count {}", tenantId, nonEmergencyCount);
                        break;

                    case REFRESH_TOKEN:
                    case API_TOKEN:
                        // Refresh and API tokens share case 1, the same query as session and
                        // one-time tokens, but with retention applied.
                        Integer type_count = deleteExpiredTokens(1, tenantId, tokenType,
                                currentDateTime, pageRequest,Boolean.TRUE, retentionPeriod);
                        totalCount += type_count;
                        log.info("Deleted expired tokens of type {}, tenantId {}, count {}", tokenType, tenantId,type_count);
                        break;
                }
            }
            log.info("Deleted {} expired tokens of tenantId {}", totalCount, tenantId);
            return totalCount;
        }, executor).exceptionally(throwable -> {
            log.error("Caught exception during scheduled deletion of expired tokens with policy retention period for tenantId {}", tenantId, throwable);
            // Same metric name as the tombstone cleanup failure, so both failures show up under
            // one counter.
            createAndPublishMetric("DeleteExpiredTokensOldTombstonesFailure");
            return ExceptionUtil.convertAndThrow(throwable);
        });
    }

    /**
     * Repeats a query chosen by caseNumber through getRecordsForDeletionOfExpiredTokens,
     * optionally removes tokens still inside the retention window, and bulk-deletes the rest.
     * Example: limit 100 and max 1000 with 250 eligible rows deletes 100, 100, then 50 and stops,
     * returning 250.
     */
    private Integer deleteExpiredTokens(final int caseNumber, final String tenantId,
                                        final TokenType tokenType, final LocalDateTime currentDateTime,
                                        final PageRequest pageRequest, final Boolean isRetentionPeriodEnabled, final int retentionPeriod) {
        log.info("Deleting expired tokens of type {}, tenantId {}, currentDateTime {}", tokenType, tenantId, currentDateTime);

        int deletedCount = 0;
        int totalCount = 0;
        do {
            // Reset each pass so a pass that deletes nothing ends the loop instead of reusing the
            // previous count.
            deletedCount = 0;
            Page<Token> records = getRecordsForDeletionOfExpiredTokens(
                    caseNumber, tenantId, tokenType, currentDateTime, pageRequest);

            if (records.getSize() > 0) {
                // Copied because retainExpiredTokens removes entries from the list, and Spring
                // Data page content is read-only.
                List<Token> tokensList = new ArrayList<>(records.getContent());

                //Logic applied only if retention period is enabled for the tenant
                if (Boolean.TRUE.equals(isRetentionPeriodEnabled)) {
                    retainExpiredTokens(tenantId, tokenType, currentDateTime, retentionPeriod, tokensList);
                }
                // If every fetched token was retained, nothing is deleted, deletedCount stays 0,
                // and the loop stops even if more expired rows exist.
                if (!CollectionUtils.isEmpty(tokensList)) {
                    List<String> tokenIds = tokensList.stream().map(Token::getTokenId).toList();
                    log.info("Deleting expired tokens of type {}, tenantId {}, currentDateTime {}, tokenIds {}",
                                tokenType, tenantId, currentDateTime, tokenIds);
                    // Deletes by internal integer id within the tenant and uses the repository's
                    // reported count for the loop test.
                    deletedCount = tokenRepository.deleteAllByTenantIdAndIdIn(
                            tenantId, tokensList.stream().map(Token::getId).collect(Collectors.toList()));
                    totalCount += deletedCount;
                }
            }
        } while (deletedCount == expiredTokenDeletionLimit && totalCount < expiredTokenDeletionMaxLimit);
        return totalCount;
    }

    /**
     * Removes from tokensList, in place, every token whose expiry plus retentionPeriod minutes is
     * still after currentDateTime. Example: expires 10:00, period 60, now 10:30 gives 11:00, which
     * is after now, so the token is kept; at 11:30 it is deleted.
     */
    private void retainExpiredTokens(final String tenantId, final TokenType tokenType,
            final LocalDateTime currentDateTime, final int retentionPeriod, List<Token> tokensList) {
        log.info("Retention policy is enabled for tokens of type {}, tenantId {} with period {}.", tokenType, tenantId, retentionPeriod);
        final List<Token> tokensRetained = new ArrayList<>();
        for (Token token : tokensList) {
            LocalDateTime retentionDateTime = token.getExpires().plusMinutes(retentionPeriod);
            // Strictly after: a token whose retention time equals the current time stays in the
            // list and is deleted.
            if (retentionDateTime.isAfter(currentDateTime)) {
                log.info("Retaining the token of tokenId {}, type {}, tenantId {} with period {}, currentDateTime {}, retentionDateTime {}, token expires {}",
                    token.getTokenId(), token.getTokenType(), token.getTenantId(), retentionPeriod, currentDateTime, retentionDateTime, token.getExpires());
                tokensRetained.add(token);
            }
        }
        if (!CollectionUtils.isEmpty(tokensRetained)) {
            List<String> tokenIds = tokensRetained.stream().map(Token::getTokenId).toList();
            log.info("Retained tokens of type {}, tenantId {}, currentDateTime {}, tokenIds {}",
                    tokenType, tenantId, currentDateTime, tokenIds);
            // removeAll matches by Token.equals, so the list must still hold the same entries that
            // were collected above.
            tokensList.removeAll(tokensRetained);
        }
    }

    /**
     * Maps caseNumber to a repository query that returns one page of tokens expired before
     * currentDateTime.
     */
    private Page<Token> getRecordsForDeletionOfExpiredTokens(final int caseNumber, final String tenantId, final TokenType tokenType,
                                                             final LocalDateTime currentDateTime, final PageRequest pageRequest) {
        return switch (caseNumber) {
            // The caller passes the token type for these cases; case 1 adds retention while case 2
            // does not, but both fetch the same way.
            case 1, 2 -> //Used for refresh, API, session and one time tokens
                    tokenRepository.findAllByTenantIdAndTokenTypeAndExpiresIsLessThan(tenantId,
                        tokenType, currentDateTime, pageRequest);
            case 3 -> //Used for emergency access tokens
                    tokenRepository.findAllByTenantIdAndTokenTypeAndTokenSubTypeAndExpiresIsLessThan(tenantId,
                        tokenType, TokenSubType.EMERGENCY, currentDateTime, pageRequest);
            // Non-emergency access tokens are identified by a null subtype, not by any other
            // subtype value.
            case 4 -> //Used for non-emergency access tokens
                    tokenRepository.findAllByTenantIdAndTokenTypeAndTokenSubTypeIsNullAndExpiresIsLessThan(tenantId,
                        tokenType, currentDateTime, pageRequest);
            // Reached with case 0 when retention is off; tokenType is null there and is ignored.
            default -> //Used for all expired tokens.
                    tokenRepository.findAllByTenantIdAndExpiresIsLessThan(tenantId, currentDateTime, pageRequest);
        };
    }

    // Delete old revocation tombstones
    @Scheduled(initialDelayString = "#{new Double((T(java.lang.Math).random()) * ${revocation.delete.old.tombstones.fixed.delay:1800000}).intValue()}",
               fixedDelayString = "${revocation.delete.old.tombstones.fixed.delay:1800000}")
    @Override
    public void deleteOldRevocationTombstones() {
        // The returned future is discarded; failures are logged and counted inside
        // cleanUpOldRevocationTombstones. The initial delay is a random fraction of the fixed
        // delay, so with the 1800000 ms default the first run falls somewhere in the first 30
        // minutes.
        cleanUpOldRevocationTombstones();
    }

    /**
     * Package-private so tests can await the count of deleted tombstones, which the scheduled
     * entry point ignores.
     */
    CompletableFuture<Integer> cleanUpOldRevocationTombstones() {
        return CompletableFuture.supplyAsync(() -> {
            // Example: a threshold of 120 minutes at 12:00 UTC deletes tombstones older than
            // 10:00.
            LocalDateTime oldTombstoneTimestamp = LocalDateTime.now(Clock.systemUTC()).minusMinutes(oldTombstoneAgeThresholdMinutes);
            log.info("Starting deletion of old revocation tombstones at {}", oldTombstoneTimestamp);

            int totalCount = 0;
            // With a dialect containing MySQL, deletes run in LIMIT-sized statements; otherwise
            // one unbounded delete removes every old tombstone at once.
            if (isLimitQuerySupported(dialect)) {
                int deletedCount = 0;
                // Keep deleting up to LIMIT tombstones until the DB returns a number less than LIMIT
                // This will tell us that there are no more records to delete
                do {
                    // Example: limit 1000 with 2500 old tombstones deletes 1000, 1000, then 500,
                    // stops because 500 is below the limit, and totals 2500.
                    deletedCount = revocationTombstoneRepository.deleteOldRevocationTombstonesWithLimit(oldTombstoneTimestamp, oldTombstoneDeletionLimit);
                    totalCount = totalCount + deletedCount;
                } while (deletedCount == oldTombstoneDeletionLimit);
            } else {
                totalCount = revocationTombstoneRepository.deleteOldRevocationTombstones(oldTombstoneTimestamp);
            }
            log.info("Deleted {} revocation tombstones", totalCount);
            return totalCount;
        }, executor).exceptionally(throwable -> {
            log.error("Caught exception during scheduled deletion of old revocation tombstones", throwable);
            createAndPublishMetric("DeleteExpiredTokensOldTombstonesFailure");
            return ExceptionUtil.convertAndThrow(throwable);
        });
    }

    /**
     * Publishes one count metric with value FAILURE_COUNT and the current timestamp under the
     * token namespace; both cleanup methods call it from their failure handlers.
     */
    @VisibleForTesting
    void createAndPublishMetric(String metricName) {
        MetricValue metricValue = new MetricValue(metricName, MetricValue.StandardUnit.Count);
        metricValue.setValue(FAILURE_COUNT);
        metricValue.withTimestamp(Date.from(Instant.now()));

        Metrics metrics = new Metrics("token");
        metrics.setMetricValues(Collections.singletonList(metricValue));
        metricsPublisher.publish(metrics);
    }

    private CompletableFuture<Void> fetchAndRevokeTokensInBatchesAsync(String tenantId,
                                                                       UUID oauthClientId) {
        // Runs the synchronous paged revocation on the executor without a revocation cutoff.
        return CompletableFuture.runAsync(() -> fetchAndRevokeTokensInBatches(tenantId, oauthClientId), executor);
    }

    /**
     * A token is valid when it has not expired and, if it has an idle TTL, its last access (or its
     * creation date if never accessed) plus the TTL has not passed. Example: created 9:00, no last
     * access, idle TTL 30, now 9:45 gives 9:30, which is before now, so the token is invalid.
     */
    private boolean isTokenStillValidAfterExpiryAndIdleCheck(Token token) {
        // Compare expiration date
        final LocalDateTime currentTime = getCurrentTime();
        // Strictly before: a token expiring exactly at the current time still passes this check.
        if (token.getExpires().isBefore(currentTime)) {
            log.debug("Expiration time has passed for token: {}", token.getTokenId());
            return false;
        }
        // For tokens with idleTTL, check if idleTTLMinutes passed.
        if (isIdleTtlConfigured(token) &&
                (Optional.ofNullable(token.getLastAccessTime()).orElse(token.getCreatedDate())
                        .plusMinutes(token.getIdleTtlMinutes()).isBefore(currentTime))) {
            log.debug("Idle ttl minutes passed for token: {}", token.getTokenId());
            return false;
        }
        return true;
    }

    /**
     * Only tokens with an idle TTL get a save with the current time as last access time; the
     * future always yields the incoming Optional, not the saved entity.
     */
    private CompletableFuture<Optional<Token>> updateLastAccessTimeIfNeeded(Optional<Token> tokenOptional) {
        if (tokenOptional.isPresent() && isIdleTtlConfigured(tokenOptional.get())) {
            log.debug("Updating last access time for token with Idle ttl minutes: {}", tokenOptional.get().getTokenId());
            return CompletableFuture.supplyAsync(() -> {
                        try {
                            // An optimistic lock conflict here means another save of the same row
                            // won; the conflict is logged and ignored, and the token loaded
                            // earlier is returned.
                            return tokenRepository.save(tokenOptional.get().withLastAccessTime(getCurrentTime()));
                        } catch (ObjectOptimisticLockingFailureException ex) {
                            // No action to be taken
                            log.warn("Optimistic lock exception occurred while updating last Access Time, ignoring as expected: {}", ex.getMessage());
                            // As lastAccessTime is used only to check for idleTTL we can safely return the original token
                            // returned by previous db operation
                            return tokenOptional.get();
                        }
                    },
                    executor
            ).thenApply(updatedRowCount -> tokenOptional);
        } else {
            // Empty Optionals and tokens without an idle TTL skip the database write.
            return CompletableFuture.completedFuture(tokenOptional);
        }
    }

    private boolean isIdleTtlConfigured(Token token) {
        // A null or non-positive idleTtlMinutes means no idle timeout.
        return token.getIdleTtlMinutes() != null && token.getIdleTtlMinutes() > 0;
    }

    /**
     * If the passed in token's referenceTokenInternalId is not null, retrieve its reference token ID from DB
     * and set to its referenceTokenId.
     */
    private CompletableFuture<Optional<Token>> setReferenceTokenIfPresent(Optional<Token> tokenOptional) {
        if (tokenOptional.isEmpty()) {
            return CompletableFuture.completedFuture(tokenOptional);
        }

        Token token = tokenOptional.get();
        CompletableFuture<Optional<String>> referenceTokenIdFuture = getReferenceTokenIdIfPresent(token);
        return referenceTokenIdFuture.thenApplyAsync(referenceTokenIdOptional -> {
            // Sets the id in place on the loaded token, so the returned Optional wraps the same,
            // now updated, instance.
            referenceTokenIdOptional.ifPresent(token::setReferenceTokenId);
            return tokenOptional;
        }, executor);
    }

    /**
     * If the passed in token's referenceTokenInternalId is not null, retrieve its reference token ID from DB.
     * Otherwise, return Optional.empty().
     *
     * @param token the token to query
     * @return optional reference token ID
     * @throws ReferenceTokenNotFoundException if token DB entry not existing with the internal token ID
     */
    private CompletableFuture<Optional<String>> getReferenceTokenIdIfPresent(Token token) {
        CompletableFuture<Optional<String>> referenceTokenIdFuture = CompletableFuture.completedFuture(Optional.empty());
        if (token.getReferenceTokenInternalId() != null) {
            // The lookup is scoped by the token's tenant; an empty result makes the future fail
            // with ReferenceTokenNotFoundException carrying the token's own id, not the reference
            // id.
            referenceTokenIdFuture = CompletableFuture.supplyAsync(() ->
                            tokenRepository.getTokenIdById(token.getTenantId(), token.getReferenceTokenInternalId())
                    , executor)
                    .thenApplyAsync(referenceTokenIdOptional -> Optional.of(referenceTokenIdOptional.orElseThrow(() ->
                            ReferenceTokenNotFoundException.withTokenId(token.getTokenId()))), executor);
        }
        return referenceTokenIdFuture;
    }

    /**
     * Retrieves reference token integer id with the token Id provided
     * by polling and retrying as needed in specified interval and by specified retry limit
     *
     * @param token the new token for add
     * @param retryLimit Max number of retries attempted if not successful
     * @return future of optional reference token integer ID
     */
    private CompletableFuture<Optional<Integer>> getReferenceTokenIntegerId(Token token, int retryLimit) {
        // Each attempt runs a fresh lookup of the reference token's integer id on the executor.
        // The predicate returns true to ask for another attempt, up to retryLimit, with delays
        // from GetReferenceTokenIntegerIdBackoffStrategy.
        return RetryCompletableFuture.retryFuture(
            () -> CompletableFuture.supplyAsync(() ->
                tokenRepository.getIdByTokenId(token.getTenantId(), token.getReferenceTokenId()), executor),
            retryLimit,
            new GetReferenceTokenIntegerIdBackoffStrategy(),
            (tokenIntIdOpt, t) -> {
                // Any exception ends the retries right away, and the error is logged after
                // ExceptionUtils.cleanseTop.
                if (t != null) {
                    Throwable cleansedThrowable = ExceptionUtils.cleanseTop(t);
                    log.error("Cannot get token Integer Id from DB.  ", cleansedThrowable);
                    // Break the retry loop on any throwable since they are unexpected
                    return false;
                }
                if (tokenIntIdOpt.isPresent()) {
                    // Success
                    return false;
                } else {
                    // Empty result indicates that the referenced token ID is inconsistent with
                    // the DB state, schedule a retry (if the retry limit is not yet reached).
                    log.warn("Cannot get token Integer Id from DB for reference token Id: {}. Retry will be attempted if retry limit is not yet reached.",
                            token.getReferenceTokenId());
                    // An empty Optional is the only outcome that asks for a retry; once the limit
                    // is used up, add receives the empty result and saves the token unlinked.
                    return true;
                }
            }, executor
        );
    }

    @VisibleForTesting
    protected boolean isLimitQuerySupported(String dialect) {
        // Example: any dialect string containing MySQL in any letter case returns true; null or
        // empty returns false.
        return StringUtils.isNotEmpty(dialect) && StringUtils.containsIgnoreCase(dialect, MYSQL_DIALECT);
    }

    /**
     * Changes the page size and the full-page test in deleteExpiredTokens together, since both
     * read this field.
     */
    @VisibleForTesting
    protected void setExpiredTokenDeletionLimit(Integer expiredTokenDeletionLimit) {
        this.expiredTokenDeletionLimit = expiredTokenDeletionLimit;
    }

    /**
     * Overridable in tests; used for expiry, idle TTL and last-access times, while revocation and
     * cleanup code call Clock.systemUTC directly.
     */
    @VisibleForTesting
    protected LocalDateTime getCurrentTime() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    /**
     * Synchronous repository passthrough, unlike the future-returning methods of this class.
     */
    @VisibleForTesting
    public Integer getCountOfTokenReferences(final String tenantId, final Integer referenceTokenInternalId, final TokenType tokenType) {
        return tokenRepository.getCountOfTokenReferences(tenantId, referenceTokenInternalId, tokenType);
    }

    /**
     * Synchronous update of the last access time by internal id; returns the repository's count.
     */
    @VisibleForTesting
    public Integer updateLastAccessTime(final String tenantId, final Integer id, final LocalDateTime lastAccessTime) {
        return tokenRepository.updateLastAccessTime(tenantId, id, lastAccessTime);
    }

    @VisibleForTesting
    protected void setDialect(String dialect) {
        this.dialect = dialect;
    }

    @VisibleForTesting
    void setOtaGenerationReferenceTokenFetchRetryLimit(Integer limit) {
        this.otaGenerationReferenceTokenFetchRetryLimit = limit;
    }

    /**
     * Waits 1000 ms times the number of failed attempts: 1000 after the first failure, 2000 after
     * the second, 7000 after the seventh.
     */
    static class GetReferenceTokenIntegerIdBackoffStrategy implements BackoffStrategy {
        @Override
        public long getNextDelayMillis(int numberOfFailedAttempts) {
            // Linear backoff
            return 1000L * numberOfFailedAttempts;
        }
    }

    /**
     * Empty or null user sets return an already completed future without touching the database.
     * Otherwise it revokes the users' tokens in one repository call, with or without the
     * creation-date cutoff, then saves one tombstone per user with the same revokedTime.
     */
    private CompletableFuture<Void> doRevokeTokensForUsers(String tenantId, Set<UUID> userIds, LocalDateTime maxCreatedDate) {

        if (CollectionUtils.isEmpty(userIds)) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }

        // Shared by the revoke update and every tombstone, so all of them record one revocation
        // instant.
        final LocalDateTime revokedTime = LocalDateTime.now(Clock.systemUTC());

        log.info("Revoking token for tenantId {}, userIds {}, revokedTime {}, maxCreatedDate {}",
            tenantId, userIds, revokedTime, maxCreatedDate);
        return CompletableFuture.supplyAsync(() -> maxCreatedDate == null  ?
                tokenRepository.revokeTokenByUserIds(tenantId, userIds, revokedTime) :
                tokenRepository.revokeTokenByUserIdsPriorToDate(tenantId, userIds, revokedTime, maxCreatedDate),
                                             executor)
                .thenAcceptAsync(revokedTokens -> {
                    log.info("{} tokens revoked for userIds {}", revokedTokens, userIds);
                    // The counter numbers the users in stream order and integer division by the
                    // batch size gives the group key. Example: 250 users with batch size 100 give
                    // keys 0, 1 and 2 holding 100, 100 and 50 tombstones, saved in three saveAll
                    // calls.
                    AtomicInteger counter = new AtomicInteger();
                    // Group revocation tombstones into batches of revokeByUserIdsBatchSize
                    userIds.stream()
                            .map(userId -> new RevocationTombstone(tenantId, revokedTime).withUserId(userId))
                            .collect(Collectors.groupingBy(it -> counter.getAndIncrement()
                                    / revokeByUserIdsBatchSize))
                            // Save all batches created in the above operation one by one
                            .forEach((k, v) -> revocationTombstoneRepository.saveAll(v));
                }, executor)
                .exceptionally(ExceptionUtil::convertAndThrow);
    }

}
