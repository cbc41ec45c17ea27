/*
 * Holds the identity and bookkeeping of one sync run: a random UUID and a start timestamp fixed
 * when the object is built, the tenant, the directory configuration id, the sync method and
 * whether a global catalog is targeted. The internal id is attached after construction through
 * withInternalId, while the alert count and last sync date can change at any time. Of all the
 * accessors, only those for the last sync date are synchronized.
 */
package com.vmware.vidm.dirsynclib.model.sync;

import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * A single sync run of a tenant's directory configuration.
 */
public class SyncExecution {
    // unique Id for this sync execution
    private final UUID id = UUID.randomUUID();
    // internal id of this sync execution
    private int internalId;
    /**
     * Epoch milliseconds captured once, when the object is constructed, so it reflects creation
     * time rather than when any sync work begins.
     */
    private final long startTime = System.currentTimeMillis();
    //tenant id that initiated this sync execution
    private final String tenantId;

    private final UUID ldapDirectoryConfigurationId;

    private final SyncExecutionMethod syncMethod;
    //number of aggregated alerts
    private long aggregatedAlertCount = 0;

    /**
     * Stays null when the four-argument constructor is used; reads and writes go through the
     * instance lock, unlike the other mutable fields.
     */
    private LocalDateTime lastSyncExecutionDate;
    private final boolean isGlobalCatalog;

    /**
     * Leaves lastSyncExecutionDate null and internalId at 0 until they are set.
     */
    public SyncExecution(final String tenantId, final UUID ldapDirectoryConfigurationId, final SyncExecutionMethod syncMethod, final boolean isGlobalCatalog) {
        this.tenantId = tenantId;
        this.ldapDirectoryConfigurationId = ldapDirectoryConfigurationId;
        this.syncMethod = syncMethod;
        this.isGlobalCatalog = isGlobalCatalog;
    }

    public SyncExecution(final String tenantId, final UUID ldapDirectoryConfigurationId, final SyncExecutionMethod syncMethod,
            final LocalDateTime lastSyncExecutionDate, final boolean isGlobalCatalog) {
        this.tenantId = tenantId;
        this.ldapDirectoryConfigurationId = ldapDirectoryConfigurationId;
        this.syncMethod = syncMethod;
        this.lastSyncExecutionDate = lastSyncExecutionDate;
        this.isGlobalCatalog = isGlobalCatalog;
    }

    public UUID getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public UUID getLdapDirectoryConfigurationId() {
        return ldapDirectoryConfigurationId;
    }

    public SyncExecutionMethod getSyncMethod() {
        return syncMethod;
    }

    public long getAggregatedAlertCount() {
        return aggregatedAlertCount;
    }

    public void setAggregatedAlertCount(long aggregatedAlertCount) {
        this.aggregatedAlertCount = aggregatedAlertCount;
    }

    /**
     * Mutates this instance and returns it so the call can be chained after construction; before
     * it is called, getInternalId returns 0.
     */
    public SyncExecution withInternalId(int syncExecutionInternalId) {
        this.internalId = syncExecutionInternalId;
        return this;
    }

    public synchronized LocalDateTime getLastSyncExecutionDate() {
        return lastSyncExecutionDate;
    }

    public synchronized void setLastSyncExecutionDate(LocalDateTime lastSyncExecutionDate) {
        this.lastSyncExecutionDate = lastSyncExecutionDate;
    }

    public boolean isGlobalCatalog() {
        return isGlobalCatalog;
    }

}
