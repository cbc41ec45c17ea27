/*
 * Holds the async task settings bound from usergroup.asynctasks, plus the bean names shared with
 * the Quartz configurations. Binding fills the fields through the setters.
 * validateAndAdjustProperties then runs once, replaces any out-of-range value with its default and
 * logs the result. Values set later through the setters are not checked again.
 */
package com.vmware.vidm.usergroup.configs;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration properties for usergroup service async task execution.
 *
 * This class contains the configuration constants used for async task processing
 * including task cleanup.
 */
@Component
@ConfigurationProperties(prefix = "usergroup.asynctasks")
public class AsyncTaskProperties {

    private static final Logger log = LoggerFactory.getLogger(AsyncTaskProperties.class);

    // Quartz Job and Scheduler Constants
    public static final String DELETE_DIRECTORY_JOB_DETAIL = "deleteDirectoryJobDetail";
    public static final String DELETE_TENANT_JOB_DETAIL = "deleteTenantJobDetail";
    public static final String DELETE_TENANT_RESOURCES_JOB_DETAIL = "deleteTenantResourcesJobDetail";
    public static final String DELETE_API_CLIENTS_JOB_DETAIL = "deleteApiClientsJobDetail";
    public static final String DELETE_EMERGENCY_CLIENTS_JOB_DETAIL = "deleteEmergencyClientsJobDetail";
    public static final String DELETE_API_TOKENS_JOB_DETAIL = "deleteApiTokensJobDetail";
    public static final String CLEANUP_OLD_ASYNCTASKS_JOB_DETAIL = "cleanupOldAsyncTasksJobDetail";
    public static final String CLEANUP_OLD_ASYNC_TASKS_TRIGGER = "cleanupOldAsyncTasksTrigger";
    public static final String ASYNC_TASKS_SCHEDULER = "asyncTasksScheduler";

    // Account Migration Tasks Constants
    public static final String ACCT_MIGRATION_TASKS_JOB_DETAIL = "acctMigrationTaskJobDetail";
    /**
     * AcctMigrationTaskConfiguration spells these same names as literals, so both places must
     * change together.
     */
    public static final String ACCT_MIGRATION_TASKS_TRIGGER = "acctMigrationTasksTrigger";
    public static final String ACCT_MIGRATION_TASKS_SCHEDULER = "AcctMigrationScheduler";

    // Retry Configuration
    public static final int DEFAULT_MAX_RETRIES = 4;

    // Cleanup Configuration
    public static final long DEFAULT_CLEANUP_INTERVAL_IN_SECONDS = 86400L; // 24 hours

    // Task Age Configuration
    public static final long DEFAULT_MAX_AGE_IN_SECONDS = 30L * 24 * 60 * 60; // 30 days

    // Configuration fields with getters and setters
    private boolean enabled = false;
    /**
     * Defaults apply when a property is missing, and validation falls back to these same values.
     */
    private int maxRetries = DEFAULT_MAX_RETRIES;
    private long cleanupInterval = DEFAULT_CLEANUP_INTERVAL_IN_SECONDS;
    private long maxTaskAge = DEFAULT_MAX_AGE_IN_SECONDS;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(final int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public long getCleanupInterval() {
        return cleanupInterval;
    }

    public void setCleanupInterval(final long cleanupInterval) {
        this.cleanupInterval = cleanupInterval;
    }

    public long getMaxTaskAge() {
        return maxTaskAge;
    }

    public void setMaxTaskAge(final long maxTaskAge) {
        this.maxTaskAge = maxTaskAge;
    }

    /**
     * Add validation to spring application properties
     */
    @PostConstruct
    public void validateAndAdjustProperties() {
        // Validate and adjust maxRetries
        if (this.maxRetries < 0 || this.maxRetries > 10) {
            // Out-of-range values are replaced with the default, not clamped: 15 or -1 becomes 4,
            // while 0 and 10 are kept.
            this.maxRetries = DEFAULT_MAX_RETRIES;
        }

        // Validate and adjust cleanupInterval
        if (this.cleanupInterval < 3600L) { // Minimum 1 hours
            // Anything under one hour goes back to 86,400 seconds, so 1,800 becomes 86,400 rather
            // than 3,600.
            this.cleanupInterval = DEFAULT_CLEANUP_INTERVAL_IN_SECONDS;
        }

        // Validate and adjust maxTaskAge
        if (this.maxTaskAge < 24 * 3600L) { // Minimum 1 day
            // Anything under 86,400 seconds resets to 30 days, which is 2,592,000 seconds; exactly
            // one day is kept.
            this.maxTaskAge = DEFAULT_MAX_AGE_IN_SECONDS;
        }

        // Log property validation status
        log.info("Async task property values used: Enabled {}, Max Retries {}, Cleanup interval in seconds {}, Max task age in seconds {}",
                enabled, maxRetries, cleanupInterval, maxTaskAge);
    }
}
