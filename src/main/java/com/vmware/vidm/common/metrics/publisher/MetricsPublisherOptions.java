/*
 * Mutable settings for the CloudWatch publisher. Each fluent setter checks its value with a Guava
 * Range and throws IllegalArgumentException when it is out of range. The constructor assigns the
 * defaults through those same setters, so the defaults pass the same checks.
 */
package com.vmware.vidm.common.metrics.publisher;

import com.google.common.collect.Range;

import java.util.concurrent.TimeUnit;

public class MetricsPublisherOptions {

    private int metricsBufferSize;
    private int maxConsecutiveErrorCount;
    private long publishTimeoutMillis;
    private long publishIntervalMillis;
    private long breakerResetTimeoutMillis;

    /**
     * Defaults are 5 errors, 2000 ms timeout, 100-entry buffer, 60000 ms reset and 60000 ms
     * interval. Each value is checked alone, so the setter order does not matter.
     */
    public MetricsPublisherOptions() {
        setMaxConsecutiveErrorCount(5);
        setPublishTimeoutMillis(TimeUnit.SECONDS.toMillis(2));
        setMetricsBufferSize(100);
        setBreakerResetTimeoutMillis(TimeUnit.SECONDS.toMillis(60));
        setPublishIntervalMillis(TimeUnit.SECONDS.toMillis(60));
    }

    public int getMaxConsecutiveErrorCount() {
        return maxConsecutiveErrorCount;
    }

    public MetricsPublisherOptions setMaxConsecutiveErrorCount(final int maxConsecutiveErrorCount) {
        // The range is closed, 1 to 5 inclusive, so 0 and negative values are rejected as well as
        // 6.
        if (!Range.closed(1, 5).contains(maxConsecutiveErrorCount)) {
            throw new IllegalArgumentException("maxConsecutiveErrorCount cannot be more than 5");
        }
        this.maxConsecutiveErrorCount = maxConsecutiveErrorCount;
        return this;
    }

    public long getPublishTimeoutMillis() {
        return publishTimeoutMillis;
    }

    public MetricsPublisherOptions setPublishTimeoutMillis(final long publishTimeoutMillis) {
        // The range is open at 100 and closed at 2000: 100 throws, while 101 and 2000 are
        // accepted.
        if (!Range.openClosed(100L, 2000L).contains(publishTimeoutMillis)) {
            throw new IllegalArgumentException("publishTimeoutMillis cannot be more than 2000 (2 seconds)");
        }
        this.publishTimeoutMillis = publishTimeoutMillis;
        return this;
    }

    public long getBreakerResetTimeoutMillis() {
        return breakerResetTimeoutMillis;
    }

    public MetricsPublisherOptions setBreakerResetTimeoutMillis(final long breakerResetTimeoutMillis) {
        // Accepts 10000 to 60000 inclusive.
        if (!Range.closed(10000L, 60000L).contains(breakerResetTimeoutMillis)) {
            throw new IllegalArgumentException("breakerResetTimeoutMillis cannot be more than 60000 (1 minute)");
        }
        this.breakerResetTimeoutMillis = breakerResetTimeoutMillis;
        return this;
    }

    public int getMetricsBufferSize() {
        return metricsBufferSize;
    }

    public MetricsPublisherOptions setMetricsBufferSize(final int metricsBufferSize) {
        // There is no upper bound. The value is the capacity of each of the publisher's two queues
        // and also multiplies the breaker timeout.
        if (!Range.atLeast(10).contains(metricsBufferSize)) {
            throw new IllegalArgumentException("metricsBufferSize cannot be less than 10");
        }
        this.metricsBufferSize = metricsBufferSize;
        return this;
    }

    public long getPublishIntervalMillis() {
        return publishIntervalMillis;
    }

    public MetricsPublisherOptions setPublishIntervalMillis(final long publishIntervalMillis) {
        // There is no upper bound. The value is the fixed delay between the scheduler's publish
        // runs.
        if (!Range.atLeast(60000L).contains(publishIntervalMillis)) {
            throw new IllegalArgumentException("publishIntervalMillis cannot be less than 60000 (1 minute)");
        }
        this.publishIntervalMillis = publishIntervalMillis;
        return this;
    }
}
