package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The model of SyncExecutionUser
 *
 * The changed user for a sync execution.
 */
public interface LdapSyncExecutionUser {
    Integer getInternalId();

    void setInternalId(Integer internalId);

    Integer getSyncExecutionId();

    void setSyncExecutionId(Integer syncExecutionId);

    LdapSyncExecutionOperation getOperation();

    void setOperation(LdapSyncExecutionOperation operation);

    /**
     * Holds only a name and an operation; there is no count, unlike LdapSyncExecutionGroup.
     */
    String getName();

    void setName(String name);
}
