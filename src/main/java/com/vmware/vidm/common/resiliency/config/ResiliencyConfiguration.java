package com.vmware.vidm.common.resiliency.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.vertx.circuitbreaker.CircuitBreakerOptions;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Encapsulates the resiliency configuration for http clients.
 * Contains maps with configuration objects by use case name for
 * rate limits, concurrency throttling, circuit breakers and timeouts.
 */
@ParametersAreNonnullByDefault
@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class ResiliencyConfiguration implements Serializable {

    /**
     * Whether Rate Limits are globally disabled
     */
    private boolean rateLimitingDisabled;

    /**
     * Whether Concurrency Throttling are globally disabled
     */
    private boolean concurrencyThrottlingDisabled;

    /**
     * Dynamic concurrent limits.
     * MUST be initialized as EMPTY MAP by default and NOT null
     */
    private Map<String, ConcurrencyThrottleConfig> concurrencyThrottle;

    /**
     * Dynamic rate limits.
     * MUST be initialized as EMPTY MAP by default and NOT null
     */
    private Map<String, RateLimitConfig> rateLimits;

    /**
     * Dynamic Circuit breaker limits.
     * MUST be initialized as EMPTY MAP by default and NOT null
     */
    private Map<String, CircuitBreakerOptions> circuitBreakerConfigs;

    /**
     * Dynamic timeouts configs.
     * MUST be initialized as EMPTY MAP by default and NOT null
     */
    private Map<String, TimeoutConfig> timeouts;

    /**
     * All four maps start empty, not null, so the per-use-case lookups below can call get without
     * a null check. An unknown use case name then yields null.
     */
    public ResiliencyConfiguration() {
        this.rateLimits = new HashMap<>();
        this.circuitBreakerConfigs = new HashMap<>();
        this.timeouts = new HashMap<>();
        this.concurrencyThrottle = new HashMap<>();
    }

    public boolean isRateLimitingDisabled() {
        return rateLimitingDisabled;
    }

    public void setRateLimitingDisabled(boolean rateLimitingDisabled) {
        this.rateLimitingDisabled = rateLimitingDisabled;
    }

    public boolean isConcurrencyThrottlingDisabled() {
        return concurrencyThrottlingDisabled;
    }

    public void setConcurrencyThrottlingDisabled(boolean concurrencyThrottlingDisabled) {
        this.concurrencyThrottlingDisabled = concurrencyThrottlingDisabled;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller alter this configuration.
     */
    public Map<String, RateLimitConfig> getRateLimits() {
        return rateLimits;
    }

    public void setRateLimits(@Nullable Map<String, RateLimitConfig> rateLimits) {
        // A null argument, such as an explicit JSON null, is replaced by a fresh empty map to keep
        // the non-null rule. A non-null map is kept by reference.
        this.rateLimits = rateLimits == null ? new HashMap<>() : rateLimits;
    }

    public Map<String, ConcurrencyThrottleConfig> getConcurrencyThrottle() {
        return concurrencyThrottle;
    }

    public void setConcurrencyThrottle(@Nullable Map<String, ConcurrencyThrottleConfig> concurrencyThrottle) {
        this.concurrencyThrottle = concurrencyThrottle == null ? new HashMap<>() : concurrencyThrottle;
    }

    public Map<String, CircuitBreakerOptions> getCircuitBreakerConfigs() {
        return circuitBreakerConfigs;
    }

    /**
     * Stores the argument as given; a null argument is replaced by a fresh empty map.
     */
    public void setCircuitBreakerConfigs(@Nullable Map<String, CircuitBreakerOptions> circuitBreakerConfigs) {
        this.circuitBreakerConfigs = circuitBreakerConfigs == null ? new HashMap<>() : circuitBreakerConfigs;
    }

    public Map<String, TimeoutConfig> getTimeouts() {
        return timeouts;
    }

    public void setTimeouts(@Nullable Map<String, TimeoutConfig> timeouts) {
        this.timeouts = timeouts == null ? new HashMap<>() : timeouts;
    }

    /**
     * Returns null when no entry exists for the use case name.
     */
    @Nullable
    public RateLimitConfig getRateLimitConfigForUseCase(final String useCaseName) {
        return rateLimits.get(useCaseName);
    }

    @Nullable
    public ConcurrencyThrottleConfig getConcurrencyThrottleForUseCase(final String useCaseName) {
        return concurrencyThrottle.get(useCaseName);
    }

    @Nullable
    public CircuitBreakerOptions getCircuitBreakerOptions(final String useCaseName) {
        return circuitBreakerConfigs.get(useCaseName);
    }

    /**
     * Overload of the no-argument getTimeouts; returns only this use case's entry, or null when
     * there is none.
     */
    @Nullable
    public TimeoutConfig getTimeouts(final String useCaseName) {
        return timeouts.get(useCaseName);
    }

    /**
     * Only ever sets the flag to true; turning rate limiting back on goes through the setter.
     */
    public ResiliencyConfiguration disableRateLimits() {
        this.setRateLimitingDisabled(true);
        return this;
    }

    public ResiliencyConfiguration disableConcurrencyThrottling() {
        this.setConcurrencyThrottlingDisabled(true);
        return this;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ":\n" +
                "rateLimitingDisabled: " + rateLimitingDisabled + "\n" +
                "concurrencyThrottlingDisabled: " + concurrencyThrottlingDisabled + "\n" +
                "rateLimits: " + rateLimits + "\n" +
                "concurrencyThrottle: " + concurrencyThrottle + "\n" +
                "circuitBreakerConfigs: " + circuitBreakerConfigs + "\n" +
                "timeouts: " + timeouts;
    }
}
