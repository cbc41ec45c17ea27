/*
 * Publishes batches of audit documents by handing each batch to an adapter on a dedicated thread
 * pool and waiting for the adapter's boolean verdict, with a timeout that grows with batch size.
 * init builds the pool and must run before publish, and shutdown stops it. A batch counts as
 * undelivered on a false verdict, a timeout, an interruption, an adapter failure or a rejected
 * submission. Such a batch is written through the log persister and counted as lost, and the
 * returned future completes with those events. An empty result means success or nothing to send.
 * Statistics are recorded only when a statistician is present.
 */
package com.vmware.vidm.audit.publish;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.audit.config.AuditConfiguration;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.statistics.AuditStatistician;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassthroughAuditEventPublisher implements AuditEventPublisher {

    private static final Logger log = LoggerFactory.getLogger(PassthroughAuditEventPublisher.class);

    private final Optional<AuditStatistician> statistician;
    private final AuditConfiguration configuration;
    private final AuditEventPublisherAdapter adapter;
    private final AuditEventLogPersister auditEventLogPersister;

    /**
     * Null until init runs; publish submits its tasks through it.
     */
    private ContextPassingExecutor executor;
    private ExecutorService executorService;

    public PassthroughAuditEventPublisher(final Optional<AuditStatistician> statistician, //
                               final AuditEventPublisherAdapter adapter,
                                          //
                               final AuditConfiguration configuration) {
        // Undelivered batches go to the application log by default.
        this(statistician, adapter, configuration, new LocalAuditEventLogPersister());
    }

    public PassthroughAuditEventPublisher(final Optional<AuditStatistician> statistician, //
                                          final AuditEventPublisherAdapter adapter,
                                          final AuditConfiguration configuration,
                                          final AuditEventLogPersister auditEventLogPersister) {
        this.statistician = statistician;
        this.adapter = adapter;
        this.configuration = configuration;
        this.auditEventLogPersister = auditEventLogPersister;
        log.info("Created {}", this);
    }

    @Override
    public void init() {
        // A SynchronousQueue holds no tasks, so once all maximum threads are busy, a new
        // submission is rejected by the pool's default policy instead of waiting. The threads are
        // daemons, so they do not keep the JVM alive.
        executorService = new ThreadPoolExecutor(configuration.getPublisherMinThreadCount(), //
                configuration.getPublisherMaxThreadCount(), //
                configuration.getPublisherThreadKeepAliveSeconds(), //
                TimeUnit.SECONDS, //
                new SynchronousQueue<>(), //
                new BasicThreadFactory.Builder().daemon(true).namingPattern("Audit-Publisher-%s").build());
        executor = new ContextPassingExecutor(executorService);
    }

    @Override
    public void shutdown() {
        log.info("Shutting down the event publisher.");
        // The null check covers shutdown before init. shutdown lets queued and running publishes
        // finish but refuses new ones.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

    @Override
    public <T extends DocumentBase> CompletableFuture<Collection<T>> publish(@Nonnull final Collection<T> events, //
                                                                             final long timeout, //
                                                                             @Nonnull final TimeUnit unit) {

        try {
            // exceptionally turns anything thrown by offer on the pool thread into a normal result
            // holding the failed events, instead of an exceptional future.
            return CompletableFuture.supplyAsync(() -> offer(events, timeout, unit), executor).exceptionally(t -> onException(t, events));
        }
        catch (final RejectedExecutionException e) {
            // A rejection surfaces on the caller's thread at submit time, so it is turned into an
            // already-completed future holding the failed events.
            return CompletableFuture.completedFuture(onException(e, events));
        }

    }

    @VisibleForTesting
    <T extends DocumentBase> Collection<T> offer(@Nonnull final Collection<T> events, //
                                                 final long timeout, //
                                                 @Nonnull final TimeUnit timeUnit) {

        // Empty batches and disabled auditing return at once, without touching statistics, the
        // adapter or the fallback log.
        if (events.isEmpty() || configuration.isAuditingDisabled()) {
            return Collections.emptyList();
        }

        statistician.ifPresent(stats -> stats.incrementPublishAttempts(events.size()));

        boolean isSuccess = false;
        // Batches above 30,000 events get info-level markers around the adapter call.
        if (events.size() > 30_000) {
            log.info("Sending {} events to adapter", events.size());
        }
        final CompletableFuture<Boolean> future = adapter.publish(events);
        try {
            // Only a TRUE answer within the batch timeout counts as success. FALSE adds
            // persistence errors and then falls through to the fallback log.
            isSuccess = future.get(getBatchTimeout(events, timeout, timeUnit), TimeUnit.MILLISECONDS).booleanValue();
            if (events.size() > 30_000) {
                log.info("Sent {} events to adapter [isSuccess:{}]", events.size(), isSuccess);
            }
            if (!isSuccess) {
                statistician.ifPresent(stats -> stats.incrementPersistenceErrors(events.size()));
            }
        }
        catch (final TimeoutException e) {
            // the adapter did not answer within the batch timeout
            log.warn("Publish timeout [Events:{}]", events.size());
            // isSuccess stays false here, so the batch is logged as lost after the pending future
            // is cancelled.
            future.cancel(true);
        }
        catch (InterruptedException | ExecutionException e) {
            // An ExecutionException carries the adapter's own failure. The cleansed throwable is
            // passed both as the message argument and as the logged stack trace.
            final Throwable cleansed = ExceptionUtils.cleanseTop(e);
            log.warn("Event dispatching failed at adapter: {}", cleansed, cleansed);
        }

        // Reached for a false verdict, a timeout and an exception alike.
        if (!isSuccess) {
            return logFailedEvents(events);
        }

        return Collections.emptyList();
    }

    // scales the timeout per started block of 1000 events, capped at two minutes
    private static <T extends DocumentBase> long getBatchTimeout(final Collection<T> events, final long timeout, final TimeUnit unit) {
        // The double cast avoids integer division. Example: 2,500 events with a 5-second timeout
        // give ceil(2.5)=3 blocks × 5,000 ms = 15,000 ms. 50,000 events would give 250,000 ms,
        // which is capped to 120,000.
        return (long) Math.min(Math.ceil(((double) events.size()) / 1_000) * unit.toMillis(timeout), 120_000d);
    }

    /**
     * Returning the batch lets callers see which events were not delivered.
     */
    private <T extends DocumentBase> Collection<T> logFailedEvents(final Collection<T> events) {
        log.error("Publish failed, logging current batch of messages. [EventsLogged:{}]", events.size());
        auditEventLogPersister.logEvents(events);
        statistician.ifPresent(stats -> stats.incrementEventLosses(events.size()));
        return events;
    }

    private <T extends DocumentBase> Collection<T> onException(final Throwable throwable, //
                                                               final Collection<T> returnValue) {
        // Publish errors are counted apart from the event losses that logFailedEvents adds, so one
        // failed batch raises both counters.
        statistician.ifPresent(stats -> stats.incrementPublishErrors(returnValue.size()));
        // The full stack trace is logged only at debug level; otherwise only the throwable's
        // string form is logged.
        if (log.isWarnEnabled()) {
            if (log.isDebugEnabled()) {
                log.warn("Failed to publish events: {}", throwable, throwable);
            }
            else {
                log.warn("Failed to publish events: {}", throwable.toString());
            }
        }
        return logFailedEvents(returnValue);
    }
}
