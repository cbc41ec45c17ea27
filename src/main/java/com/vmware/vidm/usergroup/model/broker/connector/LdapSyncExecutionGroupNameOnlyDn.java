package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The model of SyncExecutionGroupNameOnlyDn
 *
 * SyncExecution Group only record DN
 */
public interface LdapSyncExecutionGroupNameOnlyDn {
    Integer getInternalId();

    void setInternalId(Integer internalId);

    Integer getSyncExecutionId();

    void setSyncExecutionId(Integer syncExecutionId);

    /**
     * Only the name is held; unlike LdapSyncExecutionGroup there is no operation or count.
     */
    String getName();

    void setName(String name);
}
