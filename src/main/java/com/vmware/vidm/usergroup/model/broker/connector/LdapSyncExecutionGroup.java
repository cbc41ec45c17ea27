package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The model of SyncExecutionGroup
 *
 * The changed group for a sync execution.
 */
public interface LdapSyncExecutionGroup {
    Integer getInternalId();

    void setInternalId(Integer internalId);

    Integer getSyncExecutionId();

    void setSyncExecutionId(Integer syncExecutionId);

    LdapSyncExecutionOperation getOperation();

    void setOperation(LdapSyncExecutionOperation operation);

    String getName();

    void setName(String name);

    /**
     * The count is boxed, so it may be null, and unboxing a null throws NullPointerException.
     */
    Integer getCount();

    void setCount(Integer count);
}
