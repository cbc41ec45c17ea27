/*
 * Counts audit cache, persistence, publish and generation outcomes at two levels. Each increment
 * method adds to a shared AtomicLong and also adds to the calling thread's Statistics, which it
 * gets from AuditStatisticsContext. A background task calls reset once a minute. reset drains the
 * shared counters into a snapshot for that period and folds them into lifetimeStatistics, using an
 * addition that stops at Long.MAX_VALUE. getLifetimeStatistics hands out copies of those totals,
 * and shutdown stops the task and drops the calling thread's context.
 */
package com.vmware.vidm.audit.statistics;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides synchronized Audit Events statistics
 */
public class AuditStatistician {

    private static final Logger logger = LoggerFactory.getLogger(AuditStatistician.class);

    /**
     * These are the per-period counters, and each one holds what has built up since the last
     * reset. reset zeroes them with getAndSet. Because they are AtomicLong, many threads can add
     * to them without taking a lock.
     */
    private final AtomicLong cacheHitcounter = new AtomicLong();
    private final AtomicLong cacheMissCounter = new AtomicLong();
    private final AtomicLong cachePutCounter = new AtomicLong();
    private final AtomicLong cacheErrorCounter = new AtomicLong();
    private final AtomicLong persistenceHitCounter = new AtomicLong();
    private final AtomicLong persistenceErrorCounter = new AtomicLong();
    private final AtomicLong publishAttemptCounter = new AtomicLong();
    private final AtomicLong publishErrorCounter = new AtomicLong();
    private final AtomicLong eventLossCounter = new AtomicLong();
    private final AtomicLong generateAttemptCounter = new AtomicLong();
    private final AtomicLong generateErrorCounter = new AtomicLong();

    /**
     * These are the running totals across all periods. They are written only inside the
     * synchronized reset and read by getLifetimeStatistics. Each field stops at Long.MAX_VALUE
     * because every update goes through increment.
     */
    private final Statistics lifetimeStatistics = new Statistics();

    /**
     * A single daemon thread runs the periodic reset, so it does not keep the JVM alive, and it
     * shows up in thread listings under the name Audit-Statistician.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(
            1, new BasicThreadFactory.Builder()
            .daemon(true)
            .namingPattern("Audit-Statistician")
            .build());

    /**
     * Starts the reset cycle at once, with an initial delay of 0. After that, 1 minute passes
     * between the end of one run and the start of the next, so a slow run pushes later runs back
     * rather than overlapping them. Each run drains the period counters even when debug logging is
     * off, so the lifetime totals keep growing whatever the log level.
     */
    public AuditStatistician() {
        executorService.scheduleWithFixedDelay(
                () -> {
                    // reset runs first, so the total logged below already includes the counts for
                    // the minute just drained.
                    Statistics statistics = reset();
                    // The guard skips building the concatenated message when debug output is
                    // disabled.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Total:" + getLifetimeStatistics() + ", Last-Minute:" + statistics);
                    }
                },
                0, 1, TimeUnit.MINUTES
                                              );
    }

    /**
     * The container calls this before disposal. shutdownNow interrupts a run in progress and
     * cancels the pending ones. Counts added after the last completed run stay in the period
     * counters and are not folded into the lifetime totals.
     */
    @PreDestroy
    public void shutdown() {
        logger.info("Shutting down the AuditStatistician.");
        // The guard makes a second call leave the executor alone; the context is still cleared
        // each time.
        if (!executorService.isShutdown()) {
            executorService.shutdownNow();
        }
        // clear thread bound context
        AuditStatisticsContext.clear();
    }

    /**
     * Each no-argument increment in this class delegates to its count overload with 1.
     */
    public void incrementPublishAttempts() {
        incrementPublishAttempts(1);
    }

    /**
     * Adds the absolute value of count to the shared counter, then passes the raw count to the
     * calling thread's Statistics, whose increment also takes the absolute value. So -3 and 3 both
     * add 3 to each. AuditStatisticsContext.get creates the thread's entry on first use. Every
     * count overload below follows this same two-step pattern for its own metric.
     */
    public void incrementPublishAttempts(long count) {
        publishAttemptCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementPublishAttempts(count);
    }

    public void incrementPublishErrors() {
        incrementPublishErrors(1);
    }

    public void incrementPublishErrors(long count) {
        publishErrorCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementPublishErrors(count);
    }

    public void incrementEventLosses() {
        incrementEventLosses(1);
    }

    public void incrementEventLosses(long count) {
        eventLossCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementEventLosses(count);
    }

    public void incrementGenerateAttempts() {
        incrementGenerateAttempts(1);
    }

    public void incrementGenerateAttempts(long count) {
        generateAttemptCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementGenerateAttempts(count);
    }

    public void incrementGenerateErrors() {
        incrementGenerateErrors(1);
    }

    public void incrementGenerateErrors(long count) {
        generateErrorCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementGenerateErrors(count);
    }

    public void incrementPersistenceHits() {
        incrementPersistenceHits(1);
    }

    public void incrementPersistenceHits(long count) {
        persistenceHitCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementPersistenceHits(count);
    }

    public void incrementPersistenceErrors() {
        incrementPersistenceErrors(1);
    }

    public void incrementPersistenceErrors(long count) {
        persistenceErrorCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementPersistenceErrors(count);
    }

    public void incrementCacheErrors() {
        incrementCacheErrors(1);
    }

    public void incrementCacheErrors(long count) {
        cacheErrorCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementCacheErrors(count);
    }

    public void incrementCachePuts() {
        incrementCachePuts(1);
    }

    public void incrementCachePuts(long count) {
        cachePutCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementCachePuts(count);
    }

    public void incrementCacheHits() {
        incrementCacheHits(1);
    }

    public void incrementCacheHits(long count) {
        cacheHitcounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementCacheHits(count);
    }

    public void incrementCacheMisses() {
        incrementCacheMisses(1);
    }

    public void incrementCacheMisses(long count) {
        cacheMissCounter.addAndGet(Math.abs(count));
        AuditStatisticsContext.get()
                .incrementCacheMisses(count);
    }

    /**
     * Copies the current lifetime totals into a new Statistics, so callers can change the result
     * without touching lifetimeStatistics. This method is not synchronized, so a call that
     * overlaps a reset can return some fields from before that run and some from after it.
     */
    public Statistics getLifetimeStatistics() {
        return new Statistics(
                lifetimeStatistics.getCacheHits(),
                lifetimeStatistics.getCacheMisses(),
                lifetimeStatistics.getCachePuts(),
                lifetimeStatistics.getCacheErrors(),
                lifetimeStatistics.getPersistenceHits(),
                lifetimeStatistics.getPersistenceErrors(),
                lifetimeStatistics.getPublishAttempts(),
                lifetimeStatistics.getPublishErrors(),
                lifetimeStatistics.getEventLosses(),
                lifetimeStatistics.getGenerateAttempts(),
                lifetimeStatistics.getGenerateErrors()
        );
    }

    /**
     * Synchronized so that two resets, the scheduled one and any direct caller, cannot interleave
     * their read-then-write of lifetimeStatistics. For each metric, getAndSet takes the period
     * count and zeroes it in one atomic step. A concurrent addAndGet therefore lands either in
     * this period or in the next one. Example: 4 cache hits since the last run with a lifetime of
     * 10 gives a snapshot of 4 and a lifetime of 14.
     */
    public synchronized Statistics reset() {
        long cacheHits = cacheHitcounter.getAndSet(0L);
        lifetimeStatistics.cacheHits(
                increment(lifetimeStatistics.getCacheHits(), cacheHits)
        );
        long cacheMisses = cacheMissCounter.getAndSet(0L);
        lifetimeStatistics.cacheMisses(
                increment(lifetimeStatistics.getCacheMisses(), cacheMisses)
        );
        long cachePuts = cachePutCounter.getAndSet(0L);
        lifetimeStatistics.cachePuts(
                increment(lifetimeStatistics.getCachePuts(), cachePuts));
        long cacheErrors = cacheErrorCounter.getAndSet(0L);
        lifetimeStatistics.cacheErrors(
                increment(lifetimeStatistics.getCacheErrors(), cacheErrors));
        long persistenceHits = persistenceHitCounter.getAndSet(0L);
        lifetimeStatistics.persistenceHits(increment(lifetimeStatistics.getPersistenceHits(), persistenceHits));
        long persistenceErrors = persistenceErrorCounter.getAndSet(0L);
        lifetimeStatistics.persistenceErrors(increment(lifetimeStatistics.getPersistenceErrors(), persistenceErrors));
        long publishAttempts = publishAttemptCounter.getAndSet(0L);
        lifetimeStatistics.publishAttempts(increment(lifetimeStatistics.getPublishAttempts(), publishAttempts));
        long publishErrors = publishErrorCounter.getAndSet(0L);
        lifetimeStatistics.publishErrors(increment(lifetimeStatistics.getPublishErrors(), publishErrors));
        long eventLosses = eventLossCounter.getAndSet(0L);
        lifetimeStatistics.eventLosses(increment(lifetimeStatistics.getEventLosses(), eventLosses));
        long generateAttempts = generateAttemptCounter.getAndSet(0L);
        lifetimeStatistics.generateAttempts(increment(lifetimeStatistics.getGenerateAttempts(), generateAttempts));
        long generateErrors = generateErrorCounter.getAndSet(0L);
        lifetimeStatistics.generateErrors(increment(lifetimeStatistics.getGenerateErrors(), generateErrors));
        // The snapshot is built from the local drained values, so later increments and further
        // changes to lifetimeStatistics do not affect it.
        return new Statistics(
                cacheHits,
                cacheMisses,
                cachePuts,
                cacheErrors,
                persistenceHits,
                persistenceErrors,
                publishAttempts,
                publishErrors,
                eventLosses,
                generateAttempts,
                generateErrors
        );
    }

    /**
     * A mutable, unsynchronized holder for the eleven counters, used for period snapshots,
     * lifetime totals and per-thread context values. The increment methods add the absolute count
     * and stop at Long.MAX_VALUE. The plain-named setters store the value exactly as given,
     * including negatives. Every mutator returns this, so calls can be chained.
     */
    public static class Statistics {

        private long cacheHits;
        private long cacheMisses;
        private long cachePuts;
        private long cacheErrors;
        private long persistenceHits;
        private long persistenceErrors;
        private long publishAttempts;
        private long publishErrors;
        private long eventLosses;
        private long generateAttempts;
        private long generateErrors;

        /**
         * Every counter starts at zero; AuditStatisticsContext uses this constructor for a
         * thread's first entry.
         */
        public Statistics() {}

        /**
         * this() sets nothing beyond the default zeroes, and every field is then overwritten. The
         * arguments follow the field declaration order, which is not the order toString prints
         * them in.
         */
        public Statistics(long cacheHits, long cacheMisses, long cachePuts, long cacheErrors, long persistenceHits,
                          long persistenceErrors, long publishAttempts, long publishErrors, long eventLosses,
                          long generateAttempts, long generateErrors) {
            this();
            this.cacheHits = cacheHits;
            this.cacheMisses = cacheMisses;
            this.cachePuts = cachePuts;
            this.cacheErrors = cacheErrors;
            this.persistenceHits = persistenceHits;
            this.persistenceErrors = persistenceErrors;
            this.publishAttempts = publishAttempts;
            this.publishErrors = publishErrors;
            this.eventLosses = eventLosses;
            this.generateAttempts = generateAttempts;
            this.generateErrors = generateErrors;
        }

        public long getCacheHits() {
            return cacheHits;
        }

        public Statistics incrementCacheHits() {
            return incrementCacheHits(1);
        }

        /**
         * Uses the outer saturating increment: with cacheHits at Long.MAX_VALUE - 2, adding 5
         * yields Long.MAX_VALUE rather than wrapping to a negative number.
         */
        public Statistics incrementCacheHits(long count) {
            this.cacheHits = increment(this.cacheHits, count);
            return this;
        }

        /**
         * Overwrites the count with no saturation or sign check; reset uses these setters to store
         * sums that are already saturated.
         */
        public Statistics cacheHits(long hits) {
            this.cacheHits = hits;
            return this;
        }

        public long getCacheMisses() {
            return cacheMisses;
        }

        public Statistics incrementCacheMisses() {
            return incrementCacheMisses(1);
        }

        public Statistics incrementCacheMisses(long count) {
            this.cacheMisses = increment(this.cacheMisses, count);
            return this;
        }

        public Statistics cacheMisses(long misses) {
            this.cacheMisses = misses;
            return this;
        }

        public long getCachePuts() {
            return cachePuts;
        }

        public Statistics incrementCachePuts() {
            return incrementCachePuts(1);
        }

        public Statistics incrementCachePuts(long count) {
            this.cachePuts = increment(this.cachePuts, count);
            return this;
        }

        public Statistics cachePuts(long puts) {
            this.cachePuts = puts;
            return this;
        }

        public long getCacheErrors() {
            return cacheErrors;
        }

        public Statistics incrementCacheErrors() {
            return incrementCacheErrors(1);
        }

        public Statistics incrementCacheErrors(long count) {
            this.cacheErrors = increment(this.cacheErrors, count);
            return this;
        }

        public Statistics cacheErrors(long errors) {
            this.cacheErrors = errors;
            return this;
        }

        public long getPersistenceHits() {
            return persistenceHits;
        }

        public Statistics incrementPersistenceHits() {
            return incrementPersistenceHits(1);
        }

        public Statistics incrementPersistenceHits(long count) {
            this.persistenceHits = increment(this.persistenceHits, count);
            return this;
        }

        public Statistics persistenceHits(long persistenceHits) {
            this.persistenceHits = persistenceHits;
            return this;
        }

        public long getPersistenceErrors() {
            return persistenceErrors;
        }

        public Statistics incrementPersistenceErrors() {
            return incrementPersistenceErrors(1);
        }

        public Statistics incrementPersistenceErrors(long count) {
            this.persistenceErrors = increment(this.persistenceErrors, count);
            return this;
        }

        public Statistics persistenceErrors(long persistenceErrors) {
            this.persistenceErrors = persistenceErrors;
            return this;
        }

        public long getPublishAttempts() {
            return publishAttempts;
        }

        public Statistics incrementPublishAttempts() {
            return incrementPublishAttempts(1);
        }

        public Statistics incrementPublishAttempts(long count) {
            this.publishAttempts = increment(this.publishAttempts, count);
            return this;
        }

        public Statistics publishAttempts(long publishAttempts) {
            this.publishAttempts = publishAttempts;
            return this;
        }

        public long getPublishErrors() {
            return publishErrors;
        }

        public Statistics incrementPublishErrors() {
            return incrementPublishErrors(1);
        }

        public Statistics incrementPublishErrors(long count) {
            this.publishErrors = increment(this.publishErrors, count);
            return this;
        }

        public Statistics publishErrors(long publishErrors) {
            this.publishErrors = publishErrors;
            return this;
        }

        public long getEventLosses() {
            return eventLosses;
        }

        public Statistics incrementEventLosses() {
            return incrementEventLosses(1);
        }

        public Statistics incrementEventLosses(long count) {
            this.eventLosses = increment(this.eventLosses, count);
            return this;
        }

        public Statistics eventLosses(long losses) {
            this.eventLosses = losses;
            return this;
        }

        public long getGenerateAttempts() {
            return generateAttempts;
        }

        public Statistics incrementGenerateAttempts() {
            return incrementGenerateAttempts(1);
        }

        public Statistics incrementGenerateAttempts(long count) {
            this.generateAttempts = increment(this.generateAttempts, count);
            return this;
        }

        public Statistics generateAttempts(long generateAttempts) {
            this.generateAttempts = generateAttempts;
            return this;
        }

        public long getGenerateErrors() {
            return generateErrors;
        }

        public Statistics incrementGenerateErrors() {
            return incrementGenerateErrors(1);
        }

        public Statistics incrementGenerateErrors(long count) {
            this.generateErrors = increment(this.generateErrors, count);
            return this;
        }

        public Statistics generateErrors(long generateErrors) {
            this.generateErrors = generateErrors;
            return this;
        }

        /**
         * The labels map to the fields as follows: CH cache hits, CM misses, CE errors, CP puts,
         * PH and PE persistence hits and errors, SA and SE publish attempts and errors, EL event
         * losses, GA and GE generate attempts and errors. CP follows a space rather than a comma,
         * and SE, EL, GA and GE have a space after the colon, so anything that reads the debug log
         * must allow for both.
         */
        @SuppressWarnings("StringBufferReplaceableByString")
        @Override
        public String toString() {
            return new StringBuilder().append("[")
                    .append("CH:")
                    .append(cacheHits)
                    .append(", CM:")
                    .append(cacheMisses)
                    .append(", CE:")
                    .append(cacheErrors)
                    .append(" CP:")
                    .append(cachePuts)
                    .append(", PH:")
                    .append(persistenceHits)
                    .append(", PE:")
                    .append(persistenceErrors)
                    .append(", SA:")
                    .append(publishAttempts)
                    .append(", SE: ")
                    .append(publishErrors)
                    .append(", EL: ")
                    .append(eventLosses)
                    .append(", GA: ")
                    .append(generateAttempts)
                    .append(", GE: ")
                    .append(generateErrors)
                    .append("]")
                    .toString();
        }

        /**
         * Both hashCode and equals work by reflection over all eleven fields. Two instances with
         * the same counts are therefore equal and hash alike, and any field added to the class is
         * included automatically.
         */
        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj);
        }

    }

    /**
     * Saturating add, shared by reset and Statistics. First the increment is made non-negative.
     * Then it returns value + increment unless that sum would reach or pass Long.MAX_VALUE, in
     * which case it returns Long.MAX_VALUE. Testing value >= MAX - increment avoids computing a
     * sum that overflows. Example: value MAX-3 with increment 5 gives MAX-3 >= MAX-5, so MAX is
     * returned; value 10 with increment -4 gives 14.
     */
    private static long increment(long value, long increment) {
        increment = Math.abs(increment);
        if (value >= Long.MAX_VALUE - increment) {
            return Long.MAX_VALUE;
        } else {
            return value + increment;
        }
    }

}
