/*
 * Represents one directory sync run as a mutable record of get/set pairs. It holds an integer id
 * and a UUID, the directory configuration it ran for, its status, start and end times, a result
 * message key with arguments, a success flag, an alert count, the execution method and a
 * last-updated time.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * The model of LdapSyncExecution
 *
 * The summary of a sync execution.
 */
public interface LdapSyncExecution {
    Integer getInternalId();

    void setInternalId(Integer internalId);

    UUID getSyncExecutionUuid();

    void setSyncExecutionUuid(UUID syncExecutionUuid);

    Integer getDirectoryConfigId();

    void setDirectoryConfigId(Integer directoryConfigId);

    /**
     * Status is an LdapSyncExecutionType, whose toString yields "IN-PROGRESS" for INPROGRESS, so
     * text written through toString differs from the constant name.
     */
    LdapSyncExecutionType getStatus();

    void setStatus(LdapSyncExecutionType status);

    LocalDateTime getSyncStartTime();

    void setSyncStartTime(LocalDateTime syncStartTime);

    LocalDateTime getSyncEndTime();

    void setSyncEndTime(LocalDateTime syncEndTime);

    String getSyncResultMessageKey();

    void setSyncResultMessageKey(String syncResultMessageKey);

    String[] getKeyArgs();

    void setKeyArgs(String[] keyArgs);

    Boolean isSuccess();

    void setSuccess(Boolean success);

    Long getNumAlerts();

    void setNumAlerts(Long numAlerts);

    SyncExecutionMethod getSyncExecutionMethod();

    void setSyncExecutionMethod(SyncExecutionMethod syncExecutionMethod);

    LocalDateTime getLastUpdated();

    void setLastUpdated(LocalDateTime lastUpdated);

    /**
     * Changes this same instance rather than a copy, then returns it so the call can be chained
     * after other setters.
     */
    default LdapSyncExecution withLastUpdated(LocalDateTime modifiedDate) {
        this.setLastUpdated(modifiedDate);
        return this;
    }
}
