/*
 * Holds the migration calculator's page size, retry attempt count and initial retry delay. Each
 * starts at its default and is replaced through a chained with-method that clamps the value it is
 * given. An absent or negative value falls back to the default and a value above its limit is cut
 * to the limit. A page size of zero is turned into 1.
 */
package com.vmware.vidm.usergroup.calculator.migration.model;

import java.time.Duration;
import java.util.Optional;

/**
 * Migration calculator related configurations
 */
public class MigrationCalculatorConfig
{
    public static final String PAGE_SIZE_PROPERTY_NAME = "pageSize";
    public static final int DEFAULT_PAGE_SIZE = 100;
    public static final int LIMIT_ON_PAGE_SIZE = 5000;

    public static final String MAX_RETRY_ATTEMPTS_PROPERTY_NAME = "maxRetryAttempts";
    public static final int DEFAULT_MAX_RETRY_ATTEMPTS = 3;
    public static final int LIMIT_ON_MAX_RETRY_ATTEMPTS = 10;

    public static final String INITIAL_DELAY_FOR_RETRY_PROPERTY_NAME = "initialDelayForRetry";
    public static final Duration DEFAULT_INITIAL_DELAY_FOR_RETRY = Duration.ofSeconds(5);
    public static final Duration LIMIT_ON_INITIAL_DELAY_FOR_RETRY = Duration.ofMinutes(5);

    private int pageSize = DEFAULT_PAGE_SIZE;
    private int maxRetryAttempts = DEFAULT_MAX_RETRY_ATTEMPTS;
    private Duration initialRetryDelay = DEFAULT_INITIAL_DELAY_FOR_RETRY;

    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * Example: 8000 becomes 5000, -3 or empty becomes 100, 0 becomes 1, and 250 stays 250.
     */
    public MigrationCalculatorConfig withPageSize(Optional<Integer> pageSizeOpt)
    {
        pageSize = parsePageSizeConfig(pageSizeOpt, DEFAULT_PAGE_SIZE, LIMIT_ON_PAGE_SIZE);
        return this;
    }

    public int getMaxRetryAttempts()
    {
        return maxRetryAttempts;
    }

    /**
     * Unlike page size, zero is kept here, so 0 retry attempts stays 0, while 12 becomes 10.
     */
    public MigrationCalculatorConfig withMaxRetryAttempts(Optional<Integer> maxRetryAttemptsOpt)
    {
        maxRetryAttempts = parseIntConfig(maxRetryAttemptsOpt, DEFAULT_MAX_RETRY_ATTEMPTS, LIMIT_ON_MAX_RETRY_ATTEMPTS);
        return this;
    }

    public Duration getInitialRetryDelay()
    {
        return initialRetryDelay;
    }

    /**
     * A negative or empty duration falls back to 5 seconds and zero is kept. Anything over 5
     * minutes, such as 10 minutes, is cut to 5 minutes.
     */
    public MigrationCalculatorConfig withInitialRetryDelay(Optional<Duration> initialRetryDelayOpt)
    {
        this.initialRetryDelay = initialRetryDelayOpt
            .filter(d -> !d.isNegative())
            .map(d -> (d.compareTo(LIMIT_ON_INITIAL_DELAY_FOR_RETRY) <= 0) ? d : LIMIT_ON_INITIAL_DELAY_FOR_RETRY)
            .orElse(DEFAULT_INITIAL_DELAY_FOR_RETRY);
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("MigrationCalculatorConfig{" +
                "pageSize=%d," +
                "maxRetryAttempts=%d, " +
                "initialRetryDelay=%s}", pageSize, maxRetryAttempts,
            initialRetryDelay.toString());
    }

    /**
     * A value below 0 or an absent one gives defaultVal, a value from 0 to limitOnValue passes
     * through, and a larger one gives limitOnValue.
     */
    private int parseIntConfig(Optional<Integer> optValue, int defaultVal, int limitOnValue)
    {
        return optValue.filter(p -> p >= 0)
            .map(p -> (p <= limitOnValue) ? p : limitOnValue)
            .orElse(defaultVal);
    }

    /**
     * Maps a clamped 0 to 1 so the page size is never zero, since parseIntConfig lets 0 through.
     */
    private int parsePageSizeConfig(Optional<Integer> pageSizeOpt, int defaultPageSize,int limitOnPageSize)
    {
        final int pageSizeConfigured = parseIntConfig(pageSizeOpt, defaultPageSize, limitOnPageSize);
        if (pageSizeConfigured == 0) {
            return 1;
        }

        return pageSizeConfigured;
    }
}
