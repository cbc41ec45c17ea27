/*
 * Periodic background job that applies OAuth client revocation tombstones to the tokens they cover
 * and then deletes them. The scheduled entry point hands the work to the dbOperationsExecutorToken
 * executor and returns at once. The task loads client tombstones older than sixty minutes, revokes
 * each one's tokens in batches through TokenDataService and removes the tombstone. A failure is
 * logged, counted in a published metric and passed to ExceptionUtil.convertAndThrow.
 */
package com.vmware.vidm.token.datastore.schedule;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.token.datastore.TokenDataService;
import com.vmware.vidm.token.datastore.model.RevocationTombstone;
import com.vmware.vidm.token.datastore.repository.RevocationTombstoneRepository;
import com.vmware.vidm.token.datastore.util.ExceptionUtil;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class TombstoneOAuth2ClientTokenRevoker {

    private static final Logger log = LoggerFactory.getLogger(TombstoneOAuth2ClientTokenRevoker.class);

    /**
     * Tombstones younger than this many minutes are left for a later run.
     */
    private static final int TOMBSTONE_TRACKBACK_TIME_IN_MINUTES = 60;

    private final ContextPassingExecutor executor;
    private final MetricsPublisher metricsPublisher;
    private final RevocationTombstoneRepository revocationTombstoneRepository;
    private final TokenDataService tokenDataService;

    @Autowired
    public TombstoneOAuth2ClientTokenRevoker(@Qualifier("dbOperationsExecutorToken") ContextPassingExecutor executor,
                                             RevocationTombstoneRepository revocationTombstoneRepository,
                                             TokenDataService tokenDataService,
                                             MetricsPublisher metricsPublisher) {
        this.revocationTombstoneRepository = revocationTombstoneRepository;
        this.executor = executor;
        this.metricsPublisher = metricsPublisher;
        this.tokenDataService = tokenDataService;
    }

    /**
     * The initial delay is a random fraction of the configured delay (default 3600000 ms), which
     * spreads the first run over up to an hour; for example, a random value of 0.25 gives 900000
     * ms. The fixed delay counts from when this method returns, which is right after the async
     * task is submitted, not when the task finishes.
     */
    @Scheduled(
            initialDelayString = "#{new Double((T(java.lang.Math).random()) * " +
                    "${tombstone.oauth2client.revoke.expired.tokens.initial.delay:3600000}).intValue()}",
            fixedDelayString = "${tombstone.oauth2client.revoke.expired.tokens.fixed.delay:3600000}")
    public void tombstoneClientRevoker() {
        revokeTombstoneClient();
    }

    /**
     * The cutoff uses UTC wall time. Each tombstone is deleted only after its tokens are revoked,
     * so an exception stops the loop and leaves the current and remaining tombstones for the next
     * run. Example: at 12:00 UTC the cutoff is 11:00, so a tombstone from 10:30 is processed and
     * one from 11:15 waits. The returned future lets callers wait on the run.
     */
    CompletableFuture<Void> revokeTombstoneClient() {
        return CompletableFuture.runAsync(() -> {
            LocalDateTime tombstoneTrackbackTime = LocalDateTime.now(Clock.systemUTC()).minusMinutes(TOMBSTONE_TRACKBACK_TIME_IN_MINUTES);
            List<RevocationTombstone> revocationTombstoneList = revocationTombstoneRepository
                    .findByRevocationTimeLessThanAndOauthClientIdIsNotNull(tombstoneTrackbackTime);
            for (RevocationTombstone revocationTombstone : revocationTombstoneList) {
                tokenDataService.fetchAndRevokeTokensInBatches(revocationTombstone.getTenantId(),
                       revocationTombstone.getOauthClientId(), revocationTombstone.getRevocationTime());
                log.info("Removing tombstone: {} associated with tenantId: {}, oauthClientId: {}",
                        revocationTombstone.getId(), revocationTombstone.getTenantId(),
                        revocationTombstone.getOauthClientId());
                revocationTombstoneRepository.delete(revocationTombstone);
            }
        }, executor).exceptionally(throwable -> {
            // Logs the cleansed throwable and publishes the failure metric before
            // ExceptionUtil.convertAndThrow decides the future's outcome.
            log.error("Caught exception during scheduled deletion of old client based revocation tombstones",
                    ExceptionUtils.cleanse(throwable));
            createAndPublishMetric();
            return ExceptionUtil.convertAndThrow(throwable);
        });
    }

    @VisibleForTesting
    protected void createAndPublishMetric() {
        MetricValue metricValue = new MetricValue("DeleteExpiredTokensOldTombstonesFailure", MetricValue.StandardUnit.Count);
        metricValue.setValue(1d);
        metricValue.withTimestamp(Date.from(Instant.now()));
        Metrics metrics = new Metrics("token");
        metrics.setMetricValues(Collections.singletonList(metricValue));
        metricsPublisher.publish(metrics);
    }
}
