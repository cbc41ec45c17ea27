/*
 * Holds a concurrency cap and a timeout in seconds for one throttled use case. It is filled either
 * by Jackson, which skips unknown JSON properties, or by chaining the with methods. Neither value
 * is checked here, so zero or negative numbers are stored as given.
 */
package com.vmware.vidm.common.resiliency.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Defines configuration options for Concurrency Throttling.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConcurrencyThrottleConfig implements Serializable {

    private static final int NEVER_TIMEOUT = 0; // 0 seconds

    /**
     * Starts at the int default of 0 until a setter or Jackson assigns it.
     */
    private int maxConcurrentRequests;

    private int timeoutInSeconds = NEVER_TIMEOUT;

    public int getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public void setMaxConcurrentRequests(int maxConcurrentRequests) {
        this.maxConcurrentRequests = maxConcurrentRequests;
    }

    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public void setTimeoutInSeconds(int timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }

    /**
     * Delegates to the setter and returns this so calls can be chained, for example new
     * ConcurrencyThrottleConfig().withMaxConcurrentRequests(10).withTimeoutInSeconds(5) yields one
     * instance with both values set.
     */
    public ConcurrencyThrottleConfig withMaxConcurrentRequests(int maxConcurrentRequests) {
        setMaxConcurrentRequests(maxConcurrentRequests);
        return this;
    }

    public ConcurrencyThrottleConfig withTimeoutInSeconds(int timeoutInSeconds) {
        setTimeoutInSeconds(timeoutInSeconds);
        return this;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(this.getClass().getSimpleName())
                .append(": [ ")

                .append("maxConcurrentRequests: ").append(maxConcurrentRequests)
                .append(", timeoutInSeconds: ").append(timeoutInSeconds)

                .append(" ]")
                .toString();
    }

}
