package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The model of SyncExecutionAlert
 *
 * The message and its level for a sync execution.
 */
public interface LdapSyncExecutionAlert {
    Integer getInternalId();

    void setInternalId(Integer internalId);

    Integer getSyncExecutionId();

    void setSyncExecutionId(Integer syncExecutionId);

    Integer getLevel();

    void setLevel(Integer level);

    String getType();

    void setType(String type);
    
    String getMessageKey();

    void setMessageKey(String messageKey);

    /**
     * Key arguments are one String here, unlike the String array kept on LdapSyncExecution.
     */
    String getKeyArgs();

    void setKeyArgs(String attributesJson);

}
