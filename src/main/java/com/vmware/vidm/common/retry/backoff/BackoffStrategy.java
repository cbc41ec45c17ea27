package com.vmware.vidm.common.retry.backoff;

/**
 * Strategy deciding how long to wait before a retry.
 */
public interface BackoffStrategy {
    /**
     * Returns the delay to wait before the given retry attempt.
     *
     * @param retryAttempt the number of retry attempts, starting from 1
     * @return the milliseconds to wait before the next retry
     */
    long getNextDelayMillis(int retryAttempt);
}
