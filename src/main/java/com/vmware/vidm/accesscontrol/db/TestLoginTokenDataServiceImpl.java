/*
 * Stores, looks up and deletes test login tokens, running each repository call on the shared
 * database executor and returning CompletableFutures. Lookups by tenant and token, or by token
 * alone, wrap a possibly null row in an Optional. The lookup by numeric id maps the repository's
 * Optional, and list reads cast each entity to the model type in a second executor stage. The
 * expiry scan sets its cutoff at the current UTC time minus an hour offset. Debug logs record
 * tenant ids, ids and dates but never the token value.
 */
package com.vmware.vidm.accesscontrol.db;

import static java.util.concurrent.CompletableFuture.runAsync;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.TestLoginTokenDataService;
import com.vmware.vidm.accesscontrol.db.entity.TestLoginTokenDb;
import com.vmware.vidm.accesscontrol.db.repository.TestLoginTokenRepository;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TestLoginTokenDataServiceImpl extends AbstractDataServiceImpl implements TestLoginTokenDataService {

    private static final Logger log = LoggerFactory.getLogger(TestLoginTokenDataServiceImpl.class);

    private final ContextPassingExecutor executor;
    private final TestLoginTokenRepository testLoginTokenRepository;

    /**
     * Constructor injection with the qualified executor, the same database pool the other data
     * services here use.
     */
    public TestLoginTokenDataServiceImpl(@Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor,
            final TestLoginTokenRepository testLoginTokenRepository) {
        this.executor = executor;
        this.testLoginTokenRepository = testLoginTokenRepository;
    }

    /**
     * Returns the entity type that asTestLoginTokenDb requires when the token is later saved.
     */
    @Override
    public TestLoginToken aSimpleTestLoginToken() {
        return new TestLoginTokenDb();
    }

    @Override
    public CompletableFuture<TestLoginToken> createTestLoginToken(final TestLoginToken testLoginToken) {
        // Reads the tenant id on the calling thread, so a null token throws here, before any
        // future exists.
        log.debug("Trying to create in DB test login token for tenant: {}", testLoginToken.getTenantId());
        // A non-entity token throws IllegalArgumentException inside the supplier, so it fails the
        // future and goes to convertAndThrow. The dates logged are those on the entity returned by
        // save.
        return supplyAsync(() -> testLoginTokenRepository.save(asTestLoginTokenDb(testLoginToken)), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(testLoginTokenEntity -> {
                    log.debug("Successfully created test login token in DB for tenant: {}, createdDate: {}, expirationDate: {}",
                            testLoginTokenEntity.getTenantId(),
                            testLoginTokenEntity.getCreatedDate(),
                            testLoginTokenEntity.getExpirationDate());
                    return testLoginTokenEntity;
                });
    }

    @Override
    public CompletableFuture<Optional<TestLoginToken>> getTestLoginTokenByTenantAndToken(final String tenantId, final String token) {
        log.debug("Trying to get test login token by tenant id {} and token", tenantId);

        // A null row becomes Optional.empty after exceptionally, so a missing token is an empty
        // result, not an error.
        return supplyAsync(() -> testLoginTokenRepository.findByTenantIdAndToken(tenantId, token), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Optional<TestLoginToken>> getTestLoginTokenByToken(final String token) {
        log.debug("Trying to get test login token by token");

        // Looks up by token alone, with no tenant filter, and handles a null row the same way as
        // the tenant lookup.
        return supplyAsync(() -> testLoginTokenRepository.findByToken(token), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Optional<TestLoginToken>> getTestLoginTokenByTokenId(final Integer testLoginTokenId) {
        log.debug("Trying to get test login token by token id: {}", testLoginTokenId);
        // findById already yields an Optional, so it is mapped with a cast instead of wrapped.
        // exceptionally comes last, so a failed cast also goes through convertAndThrow.
        return supplyAsync(() -> testLoginTokenRepository.findById(testLoginTokenId), executor)
                .thenApply(optional -> optional
                        .map(db -> (TestLoginToken) db))
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<TestLoginToken>> getTestLoginTokensByTenantId(final String tenantId) {
        log.debug("Trying to get test login tokens by tenant id: {}", tenantId);
        // The cast to model types runs as a second stage on the executor, and both stages feed the
        // final exceptionally.
        return supplyAsync(() -> testLoginTokenRepository.findAllByTenantId(tenantId), executor)
                .thenApplyAsync(this::convertToTestLoginTokens, executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> deleteTestLoginTokenByToken(final String token) {
        log.debug("Trying to delete test login token");
        // Uses runAsync because deleteByToken's result is not needed. Failures still go through
        // convertAndThrow.
        return runAsync(() -> testLoginTokenRepository.deleteByToken(token), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<TestLoginToken>> getAllExpiredTokensWithOffset(final Integer schedulerExpirationOffsetInHours) {
        log.debug("Trying to fetch all expired test login tokens that have been expired for {} hours", schedulerExpirationOffsetInHours);
        // The cutoff is now in UTC minus the offset, read when the supplier runs. At 10:00 UTC
        // with offset 3, tokens whose expiration is before 07:00 UTC are returned. A null offset
        // fails unboxing inside the supplier, so the future completes exceptionally.
        return supplyAsync(() -> testLoginTokenRepository.findAllByExpirationDateBefore(currentLocalDateTimeInUtc().minusHours(schedulerExpirationOffsetInHours)), executor)
                .thenApplyAsync(this::convertToTestLoginTokens, executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Same check as RuleSetDataServiceUtilities.asRuleSetDb but for tokens. A null argument fails
     * instanceof and then throws NullPointerException from getClass.
     */
    private TestLoginTokenDb asTestLoginTokenDb(final Object obj) {
        if (!(obj instanceof TestLoginTokenDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
        return (TestLoginTokenDb) obj;
    }

    /**
     * Uses the UTC clock, so the result does not depend on the JVM's default time zone.
     */
    private LocalDateTime currentLocalDateTimeInUtc() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    /**
     * Casts each entity to the model interface. Stream.toList returns an unmodifiable list, so
     * callers cannot add or remove elements.
     */
    private List<TestLoginToken> convertToTestLoginTokens(final List<TestLoginTokenDb> testLoginTokenDbs) {
        return testLoginTokenDbs.stream()
                .map(TestLoginToken.class::cast)
                .toList();
    }
}
