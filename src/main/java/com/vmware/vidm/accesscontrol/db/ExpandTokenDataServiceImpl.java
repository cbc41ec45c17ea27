/*
 * Stores, reads and purges expanded (overflow) token claims keyed by jti through
 * OverflowTokenRepository, and returns each operation as a CompletableFuture that runs on the
 * "dbOperationsExecutor" pool. The epoch-seconds overload of createExpandedToken builds an
 * OverflowTokenDb entity and delegates to the entity overload, which stamps a creation date and
 * saves it. Reads skip rows whose expiry has passed, and deleteExpiredTokens removes such rows.
 * Every expiry comparison uses UTC LocalDateTime values, and each failure goes through the
 * inherited convertAndThrow.
 */
package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.ExpandTokenDataService;
import com.vmware.vidm.accesscontrol.OverflowToken;
import com.vmware.vidm.accesscontrol.db.entity.OverflowTokenDb;
import com.vmware.vidm.accesscontrol.db.repository.OverflowTokenRepository;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ExpandTokenData Data Service Implementation. Implementation class that provides data service APIs to deal with storing
 * expanded (overflow) tokens
 */
@Service
@Nonnull
@TraceSubsegment
public class ExpandTokenDataServiceImpl extends AbstractDataServiceImpl implements ExpandTokenDataService {
    private static final Logger log = LoggerFactory.getLogger(ExpandTokenDataServiceImpl.class);

    @Autowired
    private OverflowTokenRepository overflowTokenRepository;

    @Autowired
    @Qualifier(value = "dbOperationsExecutor")
    private ContextPassingExecutor executor;

    @Override
    public CompletableFuture<OverflowToken> createExpandedToken(final String jti,
                                                                final String expandedTokenClaims,
                                                                final long expiresAt) {
        // expiresAt is read as whole seconds since the epoch, not milliseconds, so a value of 60
        // means one minute past the epoch.
        final Instant tokenExpiresAtInstant = Instant.ofEpochSecond(expiresAt);

        final OverflowToken overflowToken = new OverflowTokenDb();
        overflowToken.setJti(jti);
        overflowToken.setExpandedToken(expandedTokenClaims);
        // The expiry is stored as a zone-less UTC LocalDateTime so that it compares directly with
        // the LocalDateTime.now(ZoneOffset.UTC) values used by the read and purge queries.
        overflowToken.setExpiresAt(LocalDateTime.ofInstant(tokenExpiresAtInstant, ZoneOffset.UTC));

        return createExpandedToken(overflowToken);
    }

    @Override
    public CompletableFuture<OverflowToken> createExpandedToken(final OverflowToken overflowToken) {
        // The input must be an OverflowTokenDb, such as the one built by the overload above,
        // because asOverflowTokenDb casts it rather than converting it.
        log.debug("Trying to create OverflowToken with jti:{}", overflowToken.getJti());
        // The creation date is stamped, the cast is made and the entity is saved inside the async
        // supplier, so a wrong entity type fails the future instead of throwing to the caller.
        // Because exceptionally sits before thenApply, the success log runs only on the result
        // that comes out of that stage.
        return CompletableFuture.supplyAsync(() ->
                overflowTokenRepository.save(asOverflowTokenDb(overflowToken.withCreatedDate())), executor)
                .exceptionally(this::convertAndThrow).thenApply(overflowTokenDb -> {
                    log.debug("Successfully created expanded token with jti:{}", overflowTokenDb.getJti());
                    return overflowTokenDb;
                });
    }

    @Override
    public CompletableFuture<OverflowToken> getExpandedTokenByJti(final String jti) {
        // A token is returned only while its expiresAt is strictly later than the current UTC
        // time, so an expired jti is treated the same as an unknown one, even before the purge has
        // removed the row.
        return CompletableFuture.supplyAsync(() ->
                overflowTokenRepository.getOverflowTokenDbByJtiAndExpiresAtIsAfter(jti, LocalDateTime.now(ZoneOffset.UTC)),
                        executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> deleteExpiredTokens() {
        // Deletes rows whose expiry is strictly before now in UTC. A row expiring at exactly this
        // instant is neither returned by reads nor removed until a later run.
        return CompletableFuture.runAsync(() ->
                overflowTokenRepository.deleteAllByExpiresAtIsBefore(LocalDateTime.now(ZoneOffset.UTC)), executor)
            .exceptionally(this::convertAndThrow);
    }

    /**
     * Only the JPA entity type is accepted. Any other type causes an IllegalArgumentException that
     * names its class, and a null argument fails on obj.getClass().
     */
    private OverflowTokenDb asOverflowTokenDb(final Object obj) {
        if (obj instanceof OverflowTokenDb) {
            return (OverflowTokenDb) obj;
        }
        throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
    }
}
