package com.vmware.vidm.common.retry.backoff;

import org.apache.commons.lang3.RandomUtils;

/**
 * An exponential backoff strategy which adds jitter to exponential delays.
 */
public class ExponentialBackoffStrategy implements BackoffStrategy {

    private final long maxIntervalMillis;
    private final long baseIntervalMillis;

    public ExponentialBackoffStrategy(long maxIntervalMillis, long baseIntervalMillis) {
        this.maxIntervalMillis = maxIntervalMillis;
        this.baseIntervalMillis = baseIntervalMillis;
    }

    /**
     * Calculate the next delay in milliseconds with the exponential formula, using equal jitter with
     * exponential backoff to ensure progressively bigger interval retries, capped by the max interval.
     * @param retryAttempt the number of retry attempts, starting from 1
     * @return the milliseconds to wait before the next retry
     */
    @Override
    public long getNextDelayMillis(int retryAttempt) {
        // Computed in double, so a large attempt cannot overflow; the min then caps it. For
        // example, with base 100, attempt 3 and max 10000, 100*8 = 800, so the half is 400; with
        // attempt 10 the cap gives a half of 5000.
        long expDelayHalf = Double.valueOf(Math.min(maxIntervalMillis, baseIntervalMillis * Math.pow(2D, retryAttempt)) / 2D)
                                  .longValue();
        // Equal jitter: the half plus a random value in [0, half), giving [400, 800) in the
        // example above; a half of 0 yields 0.
        return expDelayHalf + RandomUtils.nextLong(0L, expDelayHalf);
    }

    public long getMaxIntervalMillis() {
        return maxIntervalMillis;
    }

    public long getBaseIntervalMillis() {
        return baseIntervalMillis;
    }
}
