/*
 * Holds the tunable limits of a publishing calculator run: page size, allowed error count, retry
 * attempts, first retry delay and maximum running time. Each field starts at its default. The
 * fluent with-methods take optional values, keep usable ones, cap all but the running time at a
 * fixed limit, and otherwise fall back to the default. Because of this, the getters only return
 * values within range. The *_PROPERTY_NAME constants give a string key beside each setting's
 * default and limit.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model;

import com.vmware.vidm.calculators.CalculatorConfiguration;

import java.time.Duration;
import java.util.Optional;

public class PublishingCalculatorConfig {

    public static final String PAGE_SIZE_PROPERTY_NAME = "pageLimit";
    public static final int DEFAULT_PAGE_SIZE = 35;
    public static final int LIMIT_ON_PAGE_SIZE = 5000;

    public static final String MAX_ALLOWED_ERRORS_PROPERTY_NAME = "maxAllowedErrors";
    public static final int DEFAULT_MAX_ALLOWED_ERRORS = 1000;
    public static final int LIMIT_ON_MAX_ALLOWED_ERRORS = 20000;

    public static final String MAX_RETRY_ATTEMPTS_PROPERTY_NAME = "maxRetryAttempts";
    public static final int DEFAULT_MAX_RETRY_ATTEMPTS = 20;
    public static final int LIMIT_ON_MAX_RETRY_ATTEMPTS = 100;

    public static final String INITIAL_DELAY_FOR_RETRY_PROPERTY_NAME = "initialDelayForRetry";
    public static final Duration DEFAULT_INITIAL_DELAY_FOR_RETRY = Duration.ofMinutes(2);
    /**
     * The first retry delay may be no longer than the default last-processed-time threshold
     * defined in CalculatorConfiguration.
     */
    public static final Duration LIMIT_ON_INITIAL_DELAY_FOR_RETRY =
            CalculatorConfiguration.DEFAULT_MAX_LAST_PROCESSED_TIME_THRESHOLD;

    public static final String MAX_ALLOWED_RUNNING_TIME_PROPERTY_NAME = "maxAllowedRunningTime";
    public static final Duration DEFAULT_MAX_ALLOWED_RUNNING_TIME = Duration.ofMinutes(30);

    /**
     * Key and default for a connection-failure ignore window; this class keeps no field for it.
     */
    public static final String TIME_TO_IGNORE_CONNECTION_FAILURES_PROPERTY_NAME = "connectionFailureIgnoreTime";
    public static final Duration DEFAULT_IGNORE_CONNECTION_FAILURES_FOR_DURATION = Duration.ofHours(4);

    private int pageSize = DEFAULT_PAGE_SIZE;

    private int maxAllowedErrors = DEFAULT_MAX_ALLOWED_ERRORS;

    private int maxRetryAttempts = DEFAULT_MAX_RETRY_ATTEMPTS;

    private Duration initialRetryDelay = DEFAULT_INITIAL_DELAY_FOR_RETRY;

    private Duration maxAllowedRunningTime = DEFAULT_MAX_ALLOWED_RUNNING_TIME;

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Examples: Optional.of(8000) gives 5000, Optional.of(50) stays 50, and Optional.of(0) or an
     * empty Optional gives 35.
     */
    public PublishingCalculatorConfig withPageSize(Optional<Integer> pageSizeOpt) {
        this.pageSize = setIntConfig(pageSizeOpt, DEFAULT_PAGE_SIZE, LIMIT_ON_PAGE_SIZE);
        return this;
    }

    public int getMaxAllowedErrors() {
        return maxAllowedErrors;
    }

    public PublishingCalculatorConfig withMaxAllowedErrors(Optional<Integer> maxAllowedErrorsOpt) {
        // Same rule as page size; for example, 25000 is capped to 20000 and -1 becomes 1000.
        this.maxAllowedErrors = setIntConfig(
                maxAllowedErrorsOpt, DEFAULT_MAX_ALLOWED_ERRORS, LIMIT_ON_MAX_ALLOWED_ERRORS);
        return this;
    }

    public int getMaxRetryAttempts() {
        return maxRetryAttempts;
    }

    public PublishingCalculatorConfig withMaxRetryAttempts(Optional<Integer> maxRetryAttemptsOpt) {
        // For example, 150 is capped to 100, and 0 or an empty Optional gives 20.
        this.maxRetryAttempts = setIntConfig(
                maxRetryAttemptsOpt, DEFAULT_MAX_RETRY_ATTEMPTS, LIMIT_ON_MAX_RETRY_ATTEMPTS);
        return this;
    }

    public Duration getInitialRetryDelay() {
        return initialRetryDelay;
    }

    public PublishingCalculatorConfig withInitialRetryDelay(Optional<Duration> initialRetryDelayOpt) {
        // Durations under one whole second have getSeconds() of 0, so 500 ms falls back to the
        // 2-minute default instead of being kept. Negative durations also fall back, and longer
        // delays are capped at the limit.
        this.initialRetryDelay = initialRetryDelayOpt.filter(d -> d.getSeconds() > 0)
                .map(d -> d.compareTo(LIMIT_ON_INITIAL_DELAY_FOR_RETRY) <= 0 ? d : LIMIT_ON_INITIAL_DELAY_FOR_RETRY)
                .orElse(DEFAULT_INITIAL_DELAY_FOR_RETRY);
        return this;
    }

    public Duration getMaxAllowedRunningTime() {
        // Falls back to the 30-minute default if the field is ever null.
        return Optional.ofNullable(maxAllowedRunningTime).orElse(DEFAULT_MAX_ALLOWED_RUNNING_TIME);
    }

    public PublishingCalculatorConfig withMaxAllowedRunningTime(Optional<Duration> maxAllowedRunningTimeOpt) {
        // Any positive duration is kept with no upper cap, unlike the other settings. Zero,
        // negative or missing values give 30 minutes.
        this.maxAllowedRunningTime = maxAllowedRunningTimeOpt.filter(d -> d.toMillis() > 0)
                .orElse(DEFAULT_MAX_ALLOWED_RUNNING_TIME);
        return this;
    }

    @Override
    public String toString() {
        return String.format("PublishingCalculatorConfig{pageSize=%d, maxAllowedErrors=%d, maxRetryAttempts=%d, "
                        + "initialRetryDelay=%s, maxAllowedRunningTime=%s}",
                pageSize, maxAllowedErrors, maxRetryAttempts, initialRetryDelay.toString(),
                maxAllowedRunningTime.toString());
    }

    // Positive values are capped at the limit; missing or non-positive values fall back to the default
    private int setIntConfig(Optional<Integer> optValue, int defaultVal, int limitOnValue) {
        return optValue.filter(p -> p > 0)
                .map(p -> p <= limitOnValue ? p : limitOnValue)
                .orElse(defaultVal);
    }

}
