/*
 * Returns the same delay for every retry and ignores the failed-attempt count: 100 ms by default,
 * or the constructor's value, so attempts 1 and 5 wait equally long.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.common.retry.backoff.BackoffStrategy;

public class ConstantBackOffStrategy implements BackoffStrategy {

    private static final int DEFAULT_BACK_OFF = 100;
    private final int backOffInMillis;

    public ConstantBackOffStrategy() {
        this.backOffInMillis = DEFAULT_BACK_OFF;
    }

    public ConstantBackOffStrategy(final int backOffInMillis) {
        this.backOffInMillis = backOffInMillis;
    }

    @Override
    public long getNextDelayMillis(int numberOfFailedAttempts) {
        return backOffInMillis;
    }
}
