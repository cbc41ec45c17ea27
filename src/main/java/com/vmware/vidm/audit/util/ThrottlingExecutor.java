/*
 * Runs a caller's task only after enough time has passed since the last attempt, backing off
 * exponentially after consecutive failures. Skipped calls change no state, and the fields are not
 * synchronized. A task fails by returning false or throwing a RuntimeException; success resets the
 * count.
 */
package com.vmware.vidm.audit.util;

import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottlingExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ThrottlingExecutor.class);
    
    private final LongSupplier  delayInMillis;
    private final LongSupplier  maxDelayInMillis;
    private long                lastRunTimestamp;
    private int                 consecutiveFailures;

    public ThrottlingExecutor(LongSupplier delayInMillis, LongSupplier maxDelayInMillis) {
        this.lastRunTimestamp = 0;
        this.consecutiveFailures = 0;
        this.delayInMillis = delayInMillis;
        this.maxDelayInMillis = maxDelayInMillis;
    }

    public void execute(Executable executable) {
        long timestamp = getCurrentTimeInMillis();
        // A zero timestamp means nothing has run yet; with no failures the delay is zero, so every
        // call runs.
        if (this.lastRunTimestamp == 0 || this.lastRunTimestamp + getDelayInMillis() <= timestamp) {

            if (logger.isTraceEnabled()) {
                logger.trace("Execution underway [Timestamp:" + timestamp + "][LastRunTimestamp:" + lastRunTimestamp
                        + "][Delay:" + getDelayInMillis() + "][Failures:" + getConsecutiveFailures() + "]");
            }

            try {
                // True resets the failure count; false adds one, as a thrown exception does below.
                this.consecutiveFailures = executable.execute() ? 0 : this.consecutiveFailures + 1;
            } catch (RuntimeException exception) {
                this.consecutiveFailures++;
                throw exception;
            } finally {
                // Set in finally so a throwing run still starts the wait before the next attempt.
                this.lastRunTimestamp = timestamp;
            }
        } else if (logger.isTraceEnabled()) {
            logger.trace("Execution skipped [Timestamp:" + timestamp + "][LastRunTimestamp:" + lastRunTimestamp
                    + "][Delay:" + getDelayInMillis() + "][Failures:" + getConsecutiveFailures() + "]");
        }
    }

    public long getLastRunTimestamp() {
        return this.lastRunTimestamp;
    }

    public int getConsecutiveFailures() {
        return this.consecutiveFailures;
    }

    public long getDelayInMillis() {
        if (this.lastRunTimestamp == 0 || getConsecutiveFailures() == 0)
            return 0;

        // exponential backoff on consecutive failures, capped at the max delay
        return Math.min((int) Math.pow(2, this.consecutiveFailures) * this.delayInMillis.getAsLong(),
                this.maxDelayInMillis.getAsLong());
    }

    protected long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    public interface Executable {
        public boolean execute();
    }
}
