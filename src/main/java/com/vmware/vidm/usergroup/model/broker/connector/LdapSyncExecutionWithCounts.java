/*
 * Summarises one sync run, like the plain execution model, plus six Long counters: one for each
 * user or group add, update or remove. A few properties also have with-variants: internal id,
 * UUID, end time and execution method. Each with-variant calls its setter on the same instance and
 * returns it, so these fields can be filled in one chained expression. The other fields have only
 * plain setters.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * The model of SyncExecution
 *
 * The summary of a sync execution with calculated user/group counts.
 */
public interface LdapSyncExecutionWithCounts {
    Integer getInternalId();

    void setInternalId(Integer internalId);

    /**
     * Like the other with-variants here, this changes the receiver and returns it, so chained
     * calls all act on one object.
     */
    default LdapSyncExecutionWithCounts withInternalId(Integer internalId) {
        this.setInternalId(internalId);
        return this;
    }

    UUID getSyncExecutionUuid();

    void setSyncExecutionUuid(UUID syncExecutionUuid);

    default LdapSyncExecutionWithCounts withSyncExecutionUuid(UUID syncExecutionUuid) {
        this.setSyncExecutionUuid(syncExecutionUuid);
        return this;
    }

    Integer getDirectoryConfigId();

    void setDirectoryConfigId(Integer directoryConfigId);

    LdapSyncExecutionType getStatus();

    void setStatus(LdapSyncExecutionType status);

    LocalDateTime getSyncStartTime();

    void setSyncStartTime(LocalDateTime syncStartTime);

    LocalDateTime getSyncEndTime();

    void setSyncEndTime(LocalDateTime syncEndTime);

    default LdapSyncExecutionWithCounts withSyncEndTime(LocalDateTime syncEndTime) {
        this.setSyncEndTime(syncEndTime);
        return this;
    }

    String getSyncResultMessageKey();

    void setSyncResultMessageKey(String syncResultMessageKey);

    String[] getKeyArgs();

    void setKeyArgs(String[] keyArgs);

    /**
     * Success is a boxed Boolean, so besides true and false it can be null, and unboxing a null
     * result throws NullPointerException.
     */
    Boolean isSuccess();

    void setSuccess(Boolean success);

    Long getNumAlerts();

    void setNumAlerts(Long numAlerts);

    /**
     * The six counters are boxed Long values and can be null when unset, so callers adding them up
     * must handle null before unboxing.
     */
    Long getUserAdd();

    void setUserAdd(Long userAdd);

    Long getUserUpdate();

    void setUserUpdate(Long userUpdate);

    Long getUserRemove();

    void setUserRemove(Long userRemove);

    Long getGroupAdd();

    void setGroupAdd(Long groupAdd);

    Long getGroupUpdate();

    void setGroupUpdate(Long groupUpdate);

    Long getGroupRemove();

    void setGroupRemove(Long groupRemove);
    
    SyncExecutionMethod getSyncExecutionMethod();

    void setSyncExecutionMethod(SyncExecutionMethod syncExecutionMethod);

    default LdapSyncExecutionWithCounts withSyncExecutionMethod(SyncExecutionMethod syncExecutionMethod) {
        this.setSyncExecutionMethod(syncExecutionMethod);
        return this;
    }
}
