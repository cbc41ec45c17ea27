/*
 * Collects names the datastore layer shares: a fixed directory internal id, sequence defaults, the
 * executor bean name, table and sequence names, a null substitute and a persistence unit name.
 * Every table and sequence name is wrapped in ESCAPED_QUOTE, and most also start with
 * TABLE_PREFIX, so SQL receives a quoted identifier whose case is kept as written. For example,
 * GROUP_TABLE_NAME holds UGS_Group with a double quote on each side. Most tables are paired with a
 * sequence named after the table plus _internalId_seq or _id_seq.
 */
package com.vmware.vidm.usergroup.datastore;

/**
 * Holds only static constants, and the private constructor below keeps it from being instantiated.
 * All values are compile-time constants, so other classes inline them when compiled, and a change
 * here needs those classes recompiled.
 */
public class DataStoreConstants {

    public static final int ALL_USERS_GROUP_DIRECTORY_INTERNAL_ID = 0;

    public static final int DEFAULT_SEQ_ALLOCATION_SIZE = 51;
    public static final int DEFAULT_SEQ_INITIAL_VALUE = 101;
    public static final String DEFAULT_SEQUENCE_GENERATOR_NAME = "idgen";

    public static final String DATASTORE_EXECUTOR_NAME = "dbOperationsExecutor";

    /**
     * Holds one double-quote character; the backslash is only Java string syntax. Quoted SQL
     * identifiers keep their case, so a name like UGS_Group is matched exactly instead of being
     * folded to one case as an unquoted name would be.
     */
    public static final String ESCAPED_QUOTE = "\"";
    /**
     * Prefix shared by every table name here and by most sequence names; the three LDAP sync
     * profile and schedule sequences below leave it out.
     */
    public static final String TABLE_PREFIX = "UGS_";
    /**
     * Concatenating constants yields a constant: quote, then UGS_Group, then quote.
     */
    public static final String GROUP_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "Group" + ESCAPED_QUOTE;
    /**
     * Sequence names append _internalId_seq to the table's base name, giving
     * UGS_Group_internalId_seq inside quotes.
     */
    public static final String GROUP_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "Group_internalId_seq" + ESCAPED_QUOTE;

    public static final String DIRECTORY_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "Directory" + ESCAPED_QUOTE;
    public static final String DIRECTORY_DOMAINS_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "Directory_domains" + ESCAPED_QUOTE;
    public static final String DIRECTORY_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "Directory_internalId_seq" + ESCAPED_QUOTE;
    /**
     * The LDAP directory configuration table is the one the attribute mapping queries join on.
     */
    public static final String DIRECTORY_CONNECTOR_CONFIG_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_Directory_config" + ESCAPED_QUOTE;
    public static final String DIRECTORY_CONNECTOR_CONFIG_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_Directory_config_internalId_seq" + ESCAPED_QUOTE;

    public static final String LDAP_DIR_SYNC_PROFILE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_DirectorySyncProfile" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_PROFILE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncProfile" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_SCHEDULE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncSchedule" + ESCAPED_QUOTE;
    /**
     * These three sequence names carry no TABLE_PREFIX: the value is
     * LDAP_Directory_Sync_Profile_id_seq in quotes, not UGS_LDAP_Directory_Sync_Profile_id_seq, so
     * the database sequences must exist under exactly these names.
     */
    public static final String LDAP_DIR_SYNC_PROFILE_ID_SEQ_NAME = ESCAPED_QUOTE + "LDAP_Directory_Sync_Profile_id_seq" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_PROFILE_ID_SEQ_NAME = ESCAPED_QUOTE + "LDAP_Sync_Profile_id_seq" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_SCHEDULE_ID_SEQ_NAME = ESCAPED_QUOTE + "LDAP_Sync_Schedule_id_seq" + ESCAPED_QUOTE;

    /**
     * The sync execution tables pair with sequences ending in _id_seq instead of _internalId_seq,
     * for example UGS_LDAP_SyncExecution_id_seq in quotes.
     */
    public static final String LDAP_SYNC_EXECUTION_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecution" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_EXECUTION_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecution_id_seq" + ESCAPED_QUOTE;

    /**
     * The user, group, alert and name-only-DN execution tables keep the same _id_seq suffix as
     * their parent execution table.
     */
    public static final String LDAP_SYNC_EXECUTION_USER_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecutionUser" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_EXECUTION_USER_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecutionUser_id_seq" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_EXECUTION_GROUP_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecutionGroup" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_EXECUTION_GROUP_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecutionGroup_id_seq" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_EXECUTION_ALERT_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecutionAlert" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_EXECUTION_ALERT_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecutionAlert_id_seq" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_EXECUTION_GROUP_NAME_ONLY_DN_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecutionGroupNameOnlyDn" + ESCAPED_QUOTE;
    public static final String LDAP_SYNC_EXECUTION_GROUP_NAME_ONLY_DN_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "LDAP_SyncExecutionGroupNameOnlyDn_id_seq" + ESCAPED_QUOTE;

    /**
     * The directory sync cross-reference tables return to the _id_seq suffix rather than
     * _internalId_seq.
     */
    public static final String DIRECTORY_USERS_SYNC_XREF_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "DirectoryUsersSyncXref" + ESCAPED_QUOTE;
    public static final String DIRECTORY_USERS_SYNC_XREF_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "DirectoryUsersSyncXref_id_seq" + ESCAPED_QUOTE;
    public static final String DIRECTORY_GROUPS_SYNC_XREF_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "DirectoryGroupsSyncXref" + ESCAPED_QUOTE;
    public static final String DIRECTORY_GROUPS_SYNC_XREF_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "DirectoryGroupsSyncXref_id_seq" + ESCAPED_QUOTE;

    public static final String GROUP_MEMBERSHIP_XREF_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "GroupMembershipXref" + ESCAPED_QUOTE;
    public static final String GROUP_MEMBERSHIP_XREF_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "GroupMembershipXref_id_seq" + ESCAPED_QUOTE;

    /**
     * The attribute tables use the _internalId_seq suffix; the mapping table name is listed
     * between the alias table and the alias sequence, and its sequence follows last.
     */
    public static final String ATTRIBUTE_DEFINITION_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "AttributeDefinition" + ESCAPED_QUOTE;
    public static final String ATTRIBUTE_DEFINITION_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "AttributeDefinition_internalId_seq" + ESCAPED_QUOTE;
    public static final String ATTRIBUTE_ALIAS_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "AttributeAlias" + ESCAPED_QUOTE;
    public static final String ATTRIBUTE_MAPPING_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "AttributeMapping" + ESCAPED_QUOTE;
    public static final String ATTRIBUTE_ALIAS_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "AttributeAlias_internalId_seq" + ESCAPED_QUOTE;
    public static final String ATTRIBUTE_MAPPING_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "AttributeMapping_internalId_seq" + ESCAPED_QUOTE;

    public static final String USER_GROUP_MEMBERSHIP_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "UserGroupMembership" + ESCAPED_QUOTE;
    public static final String USER_GROUP_MEMBERSHIP_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "UserGroupMembership_internalId_seq" + ESCAPED_QUOTE;

    public static final String SYNC_CLIENT_CONFIGURATION_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "SyncClientConfiguration" + ESCAPED_QUOTE;
    public static final String SYNC_CLIENT_CONFIGURATION_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "SyncClientConfiguration_internalId_seq" + ESCAPED_QUOTE;

    public static final String USER_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "User" + ESCAPED_QUOTE;
    public static final String USER_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "User_internalId_seq" + ESCAPED_QUOTE;

    public static final String USER_ATTRIBUTE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "UserAttribute" + ESCAPED_QUOTE;
    public static final String USER_ATTRIBUTE_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "UserAttribute_internalId_seq" + ESCAPED_QUOTE;

    public static final String TOMBSTONE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "Tombstone" + ESCAPED_QUOTE;
    public static final String TOMBSTONE_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "Tombstone_internalId_seq" + ESCAPED_QUOTE;

    public static final String PROVISIONING_CONFIG_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ProvisioningConfig" + ESCAPED_QUOTE;
    public static final String PROVISIONING_CONFIG_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ProvisioningConfig_internalId_seq" + ESCAPED_QUOTE;

    public static final String GROUP_ATTRIBUTE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "GroupAttribute" + ESCAPED_QUOTE;
    public static final String GROUP_ATTRIBUTE_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "GroupAttribute_internalId_seq" + ESCAPED_QUOTE;

    public static final String PROVISIONING_STATE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ProvisioningState" + ESCAPED_QUOTE;
    public static final String PROVISIONING_STATE_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ProvisioningState_internalId_seq" + ESCAPED_QUOTE;

    public static final String RESOURCE_CHANGE_EVENT_LOG_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ResourceChangeEventLog" + ESCAPED_QUOTE;
    public static final String RESOURCE_CHANGE_EVENT_LOG_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ResourceChangeEventLog_internalId_seq" + ESCAPED_QUOTE;

    public static final String PROVISIONING_STATE_LAST_ERROR_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ProvisioningStateLastError" + ESCAPED_QUOTE;
    public static final String PROVISIONING_STATE_LAST_ERROR_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ProvisioningStateLastError_internalId_seq" + ESCAPED_QUOTE;

    /**
     * The reporting state table has no sequence constant in this class, and neither does the
     * migration state table below it.
     */
    public static final String REPORTING_STATE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "ReportingState" + ESCAPED_QUOTE;

    public static final String MIGRATION_STATE_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "MigrationState" + ESCAPED_QUOTE;
    public static final String MIGRATION_GROUP_INFO_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "MigrationGroupInfo" + ESCAPED_QUOTE;
    public static final String MIGRATION_GROUP_INFO_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "MigrationGroupInfo_internalId_seq" + ESCAPED_QUOTE;

    /**
     * Async tasks use the _id_seq suffix, like the sync execution tables.
     */
    public static final String ASYNC_TASKS_TABLE_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "AsyncTasks" + ESCAPED_QUOTE;
    public static final String ASYNC_TASKS_ID_SEQ_NAME = ESCAPED_QUOTE + TABLE_PREFIX + "AsyncTasks_id_seq" + ESCAPED_QUOTE;

    public static final String NULL_SUBSTITUTE = "";

    public static final String PERSISTENCE_UNIT_FOR_READS = "forReads";

    private DataStoreConstants() {
        // prevent instantiating
    }
}
