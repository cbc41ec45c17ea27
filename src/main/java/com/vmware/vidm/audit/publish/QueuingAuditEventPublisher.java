/*
 * Buffers audit events in an in-memory sorted set and hands them to an adapter in batches from a
 * background thread. Callers' publish calls run offer on a cached thread pool. Offer wraps each
 * event in a queue item numbered by a shared counter and timestamped, blocks on the not-full
 * condition while the queue is at capacity, and signals the dispatcher once the dispatch threshold
 * is reached. After init schedules it, the dispatcher runs through the throttle, waits until its
 * interval elapses or it is signalled, then snapshots the queue and publishes the batch. It
 * removes the batch on success, or when the queue is full, and then wakes blocked producers.
 */
package com.vmware.vidm.audit.publish;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.audit.config.AuditConfiguration;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.statistics.AuditStatistician;
import com.vmware.vidm.audit.util.Countdown;
import com.vmware.vidm.audit.util.ThrottlingExecutor;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import java.sql.Timestamp;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Queue;
import java.util.SortedSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueuingAuditEventPublisher implements AuditEventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(QueuingAuditEventPublisher.class);

    /**
     * init schedules the dispatcher at the smaller of this and the configured default interval.
     * With a configured 5000 ms the task still fires every 1000 ms and then waits inside for
     * whatever is left of the interval.
     */
    private static final long DISPATCHER_FREQUENCY_IN_MILLIS =
            TimeUnit.SECONDS.toMillis(1);                        // Event Backlog dispatcher invocation frequency

    @VisibleForTesting
    AuditEventLogPersister auditEventLogPersister;
    /**
     * Numbers queue items. It is reset to Long.MIN_VALUE whenever the queue is found empty, so the
     * first item after a reset gets Long.MIN_VALUE + 1.
     */
    private final AtomicLong counter = new AtomicLong(Long.MIN_VALUE);

    private final Optional<AuditStatistician> statistician;        // Audit statistician
    private final AuditConfiguration configuration;                // Audit configuration
    private final AuditEventPublisherAdapter adapter;            // Underlying publishing adapter
    private final NavigableSet<AuditQueueItem> queue;            // The event backlog/queue
    private final ReentrantLock queueLock;                        // Backlog lock for coordination between various APIs
    private final Condition queueNotFull;                        // Not full condition for coordinating enqueue & dequeue threads.
    private final Condition dispatchRequired;                    // Dispatcher threshold has been reached signal
    private final ContextPassingExecutor executor;                // Executor for offering published events to the queue
    private final ThrottlingExecutor throttle;                    // Throttle for event dispatching
    private ScheduledFuture<?> dispatcherFuture;                // Backlog dispatcher invocation schedule handle
    private ScheduledExecutorService scheduledExecutorService;    // Backlog dispatcher scheduler.

    /**
     * Constructor using a new concurrent skip list set as the queue.
     */
    public QueuingAuditEventPublisher(
            @Nonnull final Optional<AuditStatistician> statistician,
            @Nonnull final AuditEventPublisherAdapter adapter,
            @Nonnull final AuditConfiguration configuration) {
        // The default queue is a concurrent set, so add, size and removeAll are called on it
        // without holding queueLock.
        this(statistician, adapter, configuration, new ConcurrentSkipListSet<>());
    }

    /**
     * Constructor with a mandatory statistician and the specified queue.
     */
    public QueuingAuditEventPublisher(
            @Nonnull final AuditStatistician statistician,
            @Nonnull final AuditEventPublisherAdapter adapter,
            @Nonnull final AuditConfiguration configuration,
            @Nonnull final NavigableSet<AuditQueueItem> queue) {
        this(Optional.of(statistician), adapter, configuration, queue);
    }

    /**
     * Constructor with an optional statistician and the specified queue.
     */
    public QueuingAuditEventPublisher(
            @Nonnull final Optional<AuditStatistician> statistician,
            @Nonnull final AuditEventPublisherAdapter adapter,
            @Nonnull final AuditConfiguration configuration,
            @Nonnull final NavigableSet<AuditQueueItem> queue) {
        this.configuration = configuration;
        this.adapter = adapter;
        this.statistician = statistician;
        this.queue = queue;
        this.queueLock = new ReentrantLock();
        // Both conditions belong to queueLock, so every await and signal on them must hold that
        // lock.
        this.queueNotFull = queueLock.newCondition();
        this.dispatchRequired = queueLock.newCondition();
        this.executor = createExecutor();
        this.throttle = createThrottlingExecutor();
        // This field is package-visible, so tests can replace the persister that writes queue
        // contents to the local log.
        this.auditEventLogPersister = new LocalAuditEventLogPersister();
        logger.info("Created {}", this);
    }

    @Override
    public void init() {

        logger.info("Initialized dispatcher scheduling.");

        // A single daemon thread means dispatcher runs never overlap, and the thread does not keep
        // the JVM alive. With a fixed rate, a run that overruns its period delays the next run
        // rather than starting one alongside it.
        scheduledExecutorService =
                Executors.newSingleThreadScheduledExecutor(
                        new BasicThreadFactory.Builder().daemon(true)
                                .namingPattern("Audit-Dispatcher-%s")
                                .build());
        this.dispatcherFuture = scheduledExecutorService.scheduleAtFixedRate(
                createAuditEventDispatcher(), 0, Math
                        .min(DISPATCHER_FREQUENCY_IN_MILLIS,
                                configuration.getDefaultPublisherDispatcherIntervalInMillis()),
                TimeUnit.MILLISECONDS);
    }

    @Override
    @PreDestroy
    public void shutdown() {
        logger.info("Shutting down the event publisher.");
        // The null check covers a shutdown before init. shutdownNow interrupts a dispatcher
        // blocked in awaitThresholdBreach, which makes that run return false.
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * The following helps establish the health of the dispatcher thread.
     */
    public boolean isDispatcherAlive() {
        // This is false before init, after shutdown cancels the schedule, and if a run ever threw,
        // since a fixed-rate future is then done.
        return dispatcherFuture != null && !dispatcherFuture.isCancelled() && !dispatcherFuture.isDone();
    }

    /**
     * Creates an asynchronous task executor for offering events to the queue.
     */
    private ContextPassingExecutor createExecutor() {
        // The cached pool adds a thread for each publish call that is blocked waiting for space or
        // the lock.
        return new ContextPassingExecutor(
                Executors.newCachedThreadPool(new BasicThreadFactory.Builder().daemon(true)
                        .namingPattern("Audit-Publisher-%s")
                        .build()));
    }

    public int getQueueSize() {
        // This reads the backing set without taking queueLock.
        return queue.size();
    }

    @Override
    public <T extends DocumentBase> CompletableFuture<Collection<T>>
    publish(@Nonnull final Collection<T> events, final long timeout, @Nonnull final TimeUnit unit) {
        // The future completes with the events that could not be queued. If the async stage itself
        // fails, the whole input collection is reported as unqueued.
        return CompletableFuture.supplyAsync(() -> offer(events, timeout, unit), executor)
                .exceptionally(exception -> onException(exception, events));
    }

    public void logEventQueue(boolean dequeue) {
        // Only items in the snapshot are logged and, when dequeue is true, removed. Items added
        // afterwards remain queued.
        SortedSet<AuditQueueItem> auditQueueItems = snapshot();
        auditEventLogPersister.logQueue(auditQueueItems);
        if (dequeue) {
            queue.removeAll(auditQueueItems);
            resetCounterIfQueueIsEmpty();
            signalQueueNotFull();
        }
    }

    /**
     * Adds the events to the in-memory queue within the given timeout and returns the events that could not be added.
     */
    @VisibleForTesting
    <T extends DocumentBase> Collection<T>
    offer(@Nonnull final Collection<T> events, final long timeout, @Nonnull final TimeUnit unit) {

        // The countdown starts before any other check. For example, a timeout of 2 SECONDS gives
        // it 2000 ms.
        Countdown countdown = new Countdown(unit.toMillis(timeout));
        // With auditing disabled the events are dropped, yet nothing is reported as unqueued.
        if (events.isEmpty() || configuration.isAuditingDisabled()) {
            return Collections.emptyList();
        }

        // Attempts are counted per event before any enqueuing happens.
        statistician.ifPresent((stats) -> stats.incrementPublishAttempts(events.size()));

        // Polled events leave this copy, so whatever is still in it when the method ends is the
        // return value.
        Queue<T> remaining = new LinkedList<>(events);
        try {
            while (!countdown.isFinished() && !remaining.isEmpty()) {

                // The dispatcher is signalled on every pass while the queue is at or over the
                // threshold. The signal goes through withinLock, so it can throw TimeoutException
                // once the countdown ends.
                if (isDispatcherThresholdBreached()) {
                    signalThresholdBreach(countdown);
                }

                if (isQueueFull()) {
                    // since this is a tight loop, only threads whose id ends in 1 log, to reduce disk IO.
                    boolean isLoggingTokenObtained = ((Thread.currentThread().getId() % 10 == 1));
                    if (isLoggingTokenObtained) {
                        logger.info("In-memory-queue size is reported full, queue size is {}, queueLock hold count {}, queueLock await thread count {}",
                                queue.size(),
                                queueLock.getHoldCount(),
                                queueLock.getQueueLength());
                    }

                    // await returns false when the remaining time runs out without a signal, and
                    // the loop then re-checks the countdown. A true result allows exactly one
                    // event to be added. The add happens outside the lock, so producers woken
                    // together by signalAll may each add one.
                    if (awaitQueueCleanup(countdown)) {
                        if (isLoggingTokenObtained) {
                            logger.info("In-memory-queue size is no longer full. The queue capacity is {}.",
                                    configuration.getPublisherQueueCapacity());
                        }
                        offer(remaining.poll());
                    }
                } else {
                    offer(remaining.poll());
                }
            }
        } catch (TimeoutException e) {
            // withinLock throws TimeoutException when the lock or condition is not obtained in
            // time. Each event still remaining counts as a publish error and is logged by tenant
            // and document id.
            logger.error("Failed to add audit events to queue: Timeout while sending events. Remaining size is {}",
                    remaining.size(), e);
            statistician.ifPresent((stats) -> stats.incrementPublishErrors(remaining.size()));
            remaining.stream()
                    .forEach(item -> {
                        logger.info("audit event that not able to be added to in-memory-queue: {}, {}",
                                item.getTenantId(),
                                item.getDocumentId());
                    });
        } catch (Exception e) {
            // Any other failure, such as an interrupt during await, also counts the remaining
            // events as errors.
            logger.error("Failed to add audit events to queue: {}", e, e);
            statistician.ifPresent((stats) -> stats.incrementPublishErrors(remaining.size()));
        }

        if (!remaining.isEmpty()) {
            // For example, 10 events with 3 left logs PublishSuccess 7 and PublishFailure 3.
            logger.warn("Failed to send audit events [PublishSuccess:{}][PublishFailure:{}][Timeout:{}][Unit:{}][QueueSize:{}]",
                    events.size() - remaining.size(), remaining.size(), timeout, unit, queue.size());
        }

        return remaining;
    }

    /**
     * Offers the specified event to the queue if it is non-null.
     */
    private <T extends DocumentBase> void offer(@Nullable final T event) {
        // poll returns null on an empty queue, so a null event is ignored rather than wrapped.
        if (event != null) {
            // The reset happens before the increment, so an item entering an empty queue restarts
            // the numbering.
            resetCounterIfQueueIsEmpty();

            // timestamped fills in a missing timestamp on the caller's event object itself.
            AuditQueueItem item = new AuditQueueItem(counter.incrementAndGet(), timestamped(event));
            if (logger.isTraceEnabled()) {
                logger.trace("Offered : {}", item);
            }
            queue.add(item);
        }
    }

    private void resetCounterIfQueueIsEmpty() {
        // The outer check avoids taking the monitor in the common case. The inner re-check under
        // the monitor stops two threads from both acting on a stale empty test.
        if (queue.isEmpty() && counter.get() > Long.MIN_VALUE) {
            synchronized (counter) {
                if (queue.isEmpty() && counter.get() > Long.MIN_VALUE) {
                    counter.set(Long.MIN_VALUE);
                }
            }
        }
    }

    /**
     * Executes the specified callable within the context of the queue lock.
     */
    private <T> T withinLock(Countdown countdown, final Callable<T> callable) throws Exception {
        // An expired countdown fails at once, without touching the lock.
        if (countdown.isFinished()) {
            throw new TimeoutException();
        }
        boolean isLockObtained = false;
        try {
            // tryLock waits at most the remaining milliseconds. For example, 1500 ms left means
            // the lock is given up after 1500 ms.
            if (queueLock.tryLock(countdown.getRemainingDuration(), TimeUnit.MILLISECONDS)) {
                isLockObtained = true;
                try {
                    return callable.call();
                } finally {
                    queueLock.unlock();
                }
            } else {
                throw new TimeoutException();
            }
        } finally {
            // This throws whenever the countdown ended during the call, even if the callable
            // returned normally. A true await result that lands at the deadline therefore still
            // surfaces as a timeout. The message records whether the lock was held.
            if (countdown.isFinished()) {
                throw new TimeoutException("In withinLock() isLockObtained " + isLockObtained);
            }
        }
    }

    /**
     * Signals the queue is not full i.e. some events have been removed from the queue.
     */
    protected void signalQueueNotFull() {
        // signalAll requires holding the condition's lock. signalAll rather than signal wakes
        // every blocked producer, since a removal may free room for several.
        queueLock.lock();
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Signalling queue is not full.");
            }
            queueNotFull.signalAll();
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Signal the dispatch is required
     */
    private Void signalThresholdBreach(Countdown countdown) throws Exception {
        return withinLock(countdown, () -> {
            // signal wakes a single waiter. In the shown code only the dispatcher thread awaits
            // dispatchRequired.
            dispatchRequired.signal();
            return null;
        });
    }

    /**
     * Awaits the queue cleanup for the remaining duration.
     */
    @VisibleForTesting
    boolean awaitQueueCleanup(final Countdown countdown) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Awaiting queue cleanup [QueueSize:{}][Duration:{}]",
                    queue.size(), countdown.getRemainingDuration());
        }
        // await releases queueLock while waiting and reacquires it before returning. It returns
        // false if the remaining duration elapses first.
        return withinLock(countdown, () -> queueNotFull
                .await(countdown.getRemainingDuration(), TimeUnit.MILLISECONDS));
    }

    /**
     * Awaits the queue size breach for the remaining duration.
     */
    private boolean awaitThresholdBreach(long duration) throws InterruptedException {
        // This uses lock, not tryLock, so the dispatcher waits for the lock without a limit. The
        // await result is ignored by the caller, so a timeout, a signal or a spurious wakeup all
        // lead on to dispatch.
        queueLock.lock();
        try {
            return dispatchRequired.await(duration, TimeUnit.MILLISECONDS);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * The dispatcher threshold determines if the queue is likely to get full.
     */
    @VisibleForTesting
    boolean isDispatcherThresholdBreached() {
        // For example, with capacity 1000 and threshold 800, a size of 800 already counts as
        // breached.
        return queue.size() >= getPublisherDispatcherThreshold();
    }

    /**
     * The configured dispatcher threshold, capped at the queue capacity.
     */
    @VisibleForTesting
    int getPublisherDispatcherThreshold() {
        // For example, with capacity 500 and threshold 800 this gives 500, so the breach then
        // coincides with the queue being full.
        return Math.min(configuration.getPublisherQueueCapacity(),
                configuration.getPublisherDispatcherThreshold());
    }

    /**
     * Creates a {@link ThrottlingExecutor}.
     */
    private ThrottlingExecutor createThrottlingExecutor() {
        // Method references are read by the throttle when it uses them, so it sees configuration
        // changes.
        return new ThrottlingExecutor(
                configuration::getDefaultPublisherDispatcherIntervalInMillis,
                configuration::getPublisherDispatcherMaxIntervalInMillis);
    }

    /**
     * Creates a {@link AuditEventDispatcher}.
     */
    @VisibleForTesting
    AuditEventDispatcher createAuditEventDispatcher() {
        return new AuditEventDispatcher();
    }

    /**
     * Expected to be invoked by {@link ScheduledExecutorService} for publishing the events to the adapter asynchronously.
     */
    public class AuditEventDispatcher implements Runnable {

        @Override
        public void run() {
            try {

                // This dispatcher runs periodically; dispatching goes through the throttle.

                throttle.execute(() -> {

                    // Time left until the next regular dispatch.
                    final long durationRemainingInMillisForNextExecution =
                            Math.max((throttle.getLastRunTimestamp()
                                            + configuration.getDefaultPublisherDispatcherIntervalInMillis())
                                            - System.currentTimeMillis(),
                                    0);

                    // The wait is skipped when a run is already due or the threshold is already
                    // reached. A producer's signal ends it early.
                    if (durationRemainingInMillisForNextExecution > 0
                            && !isDispatcherThresholdBreached()) {
                        try {
                            awaitThresholdBreach(durationRemainingInMillisForNextExecution);
                        } catch (InterruptedException interruptedException) {
                            QueuingAuditEventPublisher.logger.error("Interrupted while waiting for threshold breach. {}", interruptedException.toString());
                            return false;
                        }
                    }

                    // An empty queue counts as a successful run.
                    if (queue.isEmpty()) {
                        return true;
                    }
                    boolean isSuccess = false;
                    // The snapshot is taken once, so events offered during the adapter call are
                    // not part of this batch.
                    SortedSet<AuditQueueItem> auditQueueItems = snapshot();
                    try {
                        // With auditing disabled, the batch is removed below without being sent.
                        if (configuration.isAuditingDisabled()) {
                            isSuccess = true;
                        } else {
                            // Only large batches are logged.
                            if (auditQueueItems.size() > 30_000) {
                                logger.info("Sending events to adapter [Queue:{}/{}][Events:{}]",
                                        queue.size(), configuration.getPublisherQueueCapacity(), auditQueueItems.size());
                            }

                            // Events go to the adapter in the snapshot's sort order.
                            final CompletableFuture<Boolean> future = adapter.publish(auditQueueItems.stream()
                                    .map(AuditQueueItem::getEvent)
                                    .collect(Collectors.toList()));

                            try {
                                // If the adapter's future failed, get throws ExecutionException,
                                // which is caught below. The batch is then left queued for a later
                                // run.
                                isSuccess = future.get(configuration.getPublisherAdapterTimeoutInSeconds(), TimeUnit.SECONDS);
                                if (auditQueueItems.size() > 30_000) {
                                    logger.info("Sent events to adapter [Queue:{}/{}][Events:{}][isSuccess:{}]",
                                            queue.size(), configuration.getPublisherQueueCapacity(),
                                            auditQueueItems.size(),
                                            isSuccess);
                                }
                            } catch (TimeoutException timeoutException) {
                                logger.warn("Publish timeout [Queue:{}/{}][Events:{}]", queue.size(), configuration.getPublisherQueueCapacity(), auditQueueItems.size());
                                // The batch stays queued after a timeout unless the queue is full.
                                future.cancel(true);
                                isSuccess = false;
                            }
                        }

                        // If adapter has successfully sent events, then cleanup queue
                        // else if it's overflow anyway then skip events
                        // else try resending events if available or at next invocation i.e. come back later
                        if (isSuccess || isQueueFull()) {
                            if (!isSuccess) {
                                logger.error("Adapter failed to send events, but queue is full - logging current batch of messages. [Queue:{}/{}][EventsLogged:{}]",
                                        queue.size(), configuration.getPublisherQueueCapacity(), auditQueueItems.size());
                                auditEventLogPersister.logQueue(auditQueueItems);
                                statistician.ifPresent((stats) -> stats.incrementEventLosses(auditQueueItems.size()));
                            }
                            // Only the snapshotted items are removed. Anything added later
                            // survives for the next run.
                            queue.removeAll(auditQueueItems);
                            resetCounterIfQueueIsEmpty();
                            signalQueueNotFull();
                        }
                    } catch (InterruptedException | ExecutionException failure) {
                        Throwable cleansed = ExceptionUtils.cleanseTop(failure);
                        logger.warn("Event dispatching failed at adapter: {}", cleansed, cleansed);
                        return false;
                    }
                    // The result is handed back to the throttle.
                    return isSuccess;
                });
            } catch (Exception e) {
                // Catching here keeps the exception out of the scheduled task, which would
                // otherwise stop all later fixed-rate runs.
                logger.warn("Event dispatching failed: {}", e, e);
            }
        }
    }

    /**
     * @return snapshot of queue from eldest to current timestamp - this method is package scope to allow testing
     */
    @VisibleForTesting
    SortedSet<AuditQueueItem> snapshot() {
        // The empty check is needed because last() throws NoSuchElementException on an empty set.
        if (queue.isEmpty()) {
            return Collections.emptySortedSet();
        }
        // The result is an unmodifiable view bounded by the element that was last at call time,
        // not a copy. For a concurrent set, items added later that sort at or below that bound
        // still appear in it.
        return Collections.unmodifiableSortedSet(queue.headSet(queue.last(), true));
    }

    /**
     * Handles exceptions in a consistent way.
     */
    private <T> T onException(Throwable exception, T returnValue) {
        // One error is counted per failed publish call, not per event.
        statistician.ifPresent(AuditStatistician::incrementPublishErrors);
        if (logger.isWarnEnabled()) {
            // The stack trace is logged only when debug is enabled. Otherwise only the exception's
            // text is logged.
            if (logger.isDebugEnabled()) {
                logger.warn("Failed to publish events: {}", exception, exception);
            } else {
                logger.warn("Failed to publish events: {}", exception.toString());
            }
        }
        return returnValue;
    }

    /**
     * Timestamps the event for sorting purposes.
     */
    private <T extends DocumentBase> T timestamped(T event) {
        if (event.getTimestamp() == null) {
            // A missing timestamp is set to the current UTC time in milliseconds and written to
            // the event in place.
            event.setTimestamp(new Timestamp(Clock.systemUTC().millis()));
        }
        return event;
    }

    /**
     * Indicates the queue is full.
     */
    private boolean isQueueFull() {
        // For example, with capacity 1000 the queue counts as full at 1000 items.
        return queue.size() >= configuration.getPublisherQueueCapacity();
    }

    @Override
    public String toString() {
        // Only the adapter's simple class name is printed, followed by the configuration's own
        // string form.
        return "AuditEventPublisher{" +
                "adapter=" + adapter.getClass().getSimpleName() +
                ", configuration=" + configuration +
                '}';
    }

}
