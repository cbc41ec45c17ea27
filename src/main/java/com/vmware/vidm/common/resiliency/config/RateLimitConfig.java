package com.vmware.vidm.common.resiliency.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Defines configuration options for Rate Limiting.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateLimitConfig implements Serializable {

    /**
     * No initializer, so this is 0 (no limit) when not set or absent from the input.
     */
    private int requestsPerMinute;

    public int getRequestsPerMinute() {
        return requestsPerMinute;
    }

    public void setRequestsPerMinute(int requestsPerMinute) {
        this.requestsPerMinute = requestsPerMinute;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": [ requestsPerMinute: " + requestsPerMinute + " ]";
    }
}
