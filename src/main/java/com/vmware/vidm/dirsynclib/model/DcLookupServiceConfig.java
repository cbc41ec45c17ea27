/*
 * Holds one process-wide set of tuning values for domain controller lookup: cache limits, KDC
 * timeout and retry counts, scheduler periods, an LDAP timeout, and a platform flag. Fields start
 * at the defaults below, and each setter overwrites its field directly with no range check, so
 * zero or negative values pass through to readers unchanged.
 */
package com.vmware.vidm.dirsynclib.model;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Enum singleton: every caller shares this one mutable configuration, which adapters adjust
 * through the setters.
 */
public enum DcLookupServiceConfig {
    /**
     * The only constant, so callers reach the shared state as DcLookupServiceConfig.INSTANCE.
     */
    INSTANCE;

    //Config to be set by adapters
    private String configFolderPath;

    //Default config
    private Integer maxDCPerDomainNamePerTypeInCache = 15;
    /**
     * 5 seconds stored as 5000 milliseconds.
     */
    private long kdcTimeOutInMilliSec = TimeUnit.SECONDS.toMillis(5);
    /**
     * Boxed Integer, so it can also hold null once a setter stores one; defaults to 1.
     */
    private Integer kdcMaxTries = 1;
    private Integer maxKDcInKrb5File = 1;
    /**
     * 24 hours stored as 86400 seconds.
     */
    private long frequencyForSchedulerJobToRefreshCacheInSeconds = TimeUnit.HOURS.toSeconds(24);
    /**
     * 2 hours stored as 7200 seconds.
     */
    private long frequencyForSchedulerJobToReorderCacheInSeconds = TimeUnit.HOURS.toSeconds(2);
    /**
     * SECONDS.toSeconds is the identity, so this is simply 5 seconds.
     */
    private long ldapConnectionTimeOutInSeconds = TimeUnit.SECONDS.toSeconds(5);
    /**
     * Converts 24 days to hours, giving 24 × 24 = 576 hours.
     */
    private long timeOnLastAccessedToRefreshCacheInHours = TimeUnit.DAYS.toHours(24);
    /**
     * MINUTES.toMinutes is the identity, so this is simply 2, a count of minutes.
     */
    private long timeLagBetweenTwoOnFailureCallForCachRefreshPerDomain = TimeUnit.MINUTES.toMinutes(2);
    private boolean turnONScheduler = true;
    /**
     * The field is named isWindows, but its accessors are isWindows() and setWindows(boolean).
     */
    private boolean isWindows = false;

    /**
     * Null until an adapter calls setConfigFolderPath, despite the annotation; set it before
     * reading.
     */
    @Nonnull
    public String getConfigFolderPath() {
        // Returns whatever string the last setConfigFolderPath call stored.
        return configFolderPath;
    }

    public void setConfigFolderPath(@Nonnull String configFolderPath) {
        this.configFolderPath = configFolderPath;
    }

    /**
     * A caller that unboxes this to int gets a NullPointerException if null was stored.
     */
    public Integer getMaxDCPerDomainNamePerTypeInCache() {
        return maxDCPerDomainNamePerTypeInCache;
    }

    /**
     * Integer setters accept null, which replaces the default rather than restoring it.
     */
    public void setMaxDCPerDomainNamePerTypeInCache(Integer maxDCPerDomainNamePerTypeInCache) {
        this.maxDCPerDomainNamePerTypeInCache = maxDCPerDomainNamePerTypeInCache;
    }

    public long getKdcTimeOutInMilliSec() {
        return kdcTimeOutInMilliSec;
    }

    /**
     * Unlike the other timeouts here, this value is in milliseconds, so 5 seconds is passed as
     * 5000.
     */
    public void setKdcTimeOutInMilliSec(long kdcTimeOutInMilliSec) {
        this.kdcTimeOutInMilliSec = kdcTimeOutInMilliSec;
    }

    public Integer getKdcMaxTries() {
        return kdcMaxTries;
    }

    public void setKdcMaxTries(Integer kdcMaxTries) {
        this.kdcMaxTries = kdcMaxTries;
    }

    public long getFrequencyForSchedulerJobToRefreshCacheInSeconds() {
        return frequencyForSchedulerJobToRefreshCacheInSeconds;
    }

    /**
     * Takes seconds, so a 12-hour period is passed as 43200.
     */
    public void setFrequencyForSchedulerJobToRefreshCacheInSeconds(long frequencyForSchedulerJobToRefreshCacheInSeconds) {
        this.frequencyForSchedulerJobToRefreshCacheInSeconds = frequencyForSchedulerJobToRefreshCacheInSeconds;
    }

    public long getFrequencyForSchedulerJobToReorderCacheInSeconds() {
        return frequencyForSchedulerJobToReorderCacheInSeconds;
    }

    public void setFrequencyForSchedulerJobToReorderCacheInSeconds(long frequencyForSchedulerJobToReorderCacheInSeconds) {
        this.frequencyForSchedulerJobToReorderCacheInSeconds = frequencyForSchedulerJobToReorderCacheInSeconds;
    }

    public long getLdapConnectionTimeOutInSeconds() {
        return ldapConnectionTimeOutInSeconds;
    }

    public void setLdapConnectionTimeOutInSeconds(long ldapConnectionTimeOutInSeconds) {
        this.ldapConnectionTimeOutInSeconds = ldapConnectionTimeOutInSeconds;
    }

    public Integer getMaxKDcInKrb5File() {
        return maxKDcInKrb5File;
    }

    public void setMaxKDcInKrb5File(Integer maxKDcInKrb5File) {
        this.maxKDcInKrb5File = maxKDcInKrb5File;
    }

    public long getTimeOnLastAccessedToRefreshCacheInHours() {
        return timeOnLastAccessedToRefreshCacheInHours;
    }

    /**
     * Takes hours, so the 576 default corresponds to 24 days.
     */
    public void setTimeOnLastAccessedToRefreshCacheInHours(long timeOnLastAccessedToRefreshCacheInHours) {
        this.timeOnLastAccessedToRefreshCacheInHours = timeOnLastAccessedToRefreshCacheInHours;
    }

    public long getTimeLagBetweenTwoOnFailureCallForCachRefreshPerDomain() {
        return timeLagBetweenTwoOnFailureCallForCachRefreshPerDomain;
    }

    /**
     * The value is stored as given and read back as a number of minutes.
     */
    public void setTimeLagBetweenTwoOnFailureCallForCachRefreshPerDomain(long timeLagBetweenTwoOnFailureCallForCachRefreshPerDomain) {
        this.timeLagBetweenTwoOnFailureCallForCachRefreshPerDomain = timeLagBetweenTwoOnFailureCallForCachRefreshPerDomain;
    }

    public boolean isWindows() {
        return isWindows;
    }

    /**
     * Overwrites the default false for every caller, since all callers share the one INSTANCE.
     */
    public void setWindows(boolean windows) {
        isWindows = windows;
    }
}
