/*
 * Deletes expired one-time activation codes once a day, running the purge through a distributed
 * lock keeper named after the job and this host. The scheduled method hands onLockAcquire to the
 * lock keeper and logs completion. onLockAcquire loads all expired codes, deletes them if there
 * are any, and turns any failure into a logged warning.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.locking.DistributedLockService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * This job is responsible for purging expired one-time activation codes (OTAs).
 */
@Service
public class OTARemovalJob {
    private static final Logger log = LoggerFactory.getLogger(OTARemovalJob.class);
    private static final String LOCK_NAME = "OTARemovalJob";
    /**
     * One hour, supplied to the lock keeper as its duration, while the job itself repeats every 24
     * hours.
     */
    private final Duration defaultfrequency = Duration.ofSeconds(3600);

    private final ContextPassingExecutor executor;

    private final DistributedLockKeeper lockKeeper;
    private final OTADataService otaDataService;

    @Autowired
    public OTARemovalJob(DistributedLockService distributedLockService,
                         OTADataService otaDataService,
                         @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) throws UnknownHostException {
        this.otaDataService = otaDataService;
        this.executor = executor;
        Supplier<Duration> durationSupplier = () -> defaultfrequency;
        this.lockKeeper = distributedLockService.getLockKeeper(
                LOCK_NAME,
                getInstanceName(),
                durationSupplier);
    }

    /**
     * Schedules the purging of expired OTAs with a fixed delay of 86400000 milliseconds between executions
     * and an initial delay of 3600000 milliseconds.
     */
    @Scheduled(
            initialDelay = 3600000L,
            fixedDelay = 86400000L
    )
    public void removeExpiredOTAs() {
        log.info("Starting purge of expired OTAs");
        // The future is not awaited, so the scheduler thread returns immediately. The completion
        // message is logged only if the lock keeper's future completes normally.
        lockKeeper.executeInSync(this::onLockAcquire)
                .thenAccept(ignored -> log.info("OTA removal job completed."));
    }

    /**
     * Delete the expired OTAs from the database.
     */
    CompletableFuture<Void> onLockAcquire() {
        return otaDataService.getAllExpiredOtas()
                .thenAcceptAsync(expiredOtas -> {
                    // CollectionUtils.isNotEmpty treats null like an empty list, so both cases
                    // land in the "no expired OTAs" branch.
                    if (CollectionUtils.isNotEmpty(expiredOtas)) {
                        // The deletion call's return value is not used, and the logged count is
                        // the size of the fetched list.
                        otaDataService.deleteAll(expiredOtas);
                        log.info("Deleted OTAs : {}", expiredOtas.size());
                    } else {
                        log.info("No expired OTAs found.");
                    }
                }, executor)
                .exceptionally(e -> {
                    // Handling the error here means the future handed back to the lock keeper
                    // completes normally with null instead of failing.
                    log.warn("Exception occurred : ", e);
                    return null;
                });
    }

    private String getInstanceName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
