/*
 * Reports that a provisioning change on a directory configuration did not complete. The causes are
 * incomplete user and group migration, a failure to fetch the configuration, or a failure to
 * update groups or users with external IDs. Each static factory builds an instance with one fixed
 * message key. Two of them also attach a parameter: the migration status or the directory
 * configuration ID. Every factory returns the FormattableRuntimeException base type, so callers
 * throw the result without casting.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;

import java.util.UUID;

public class DirectoryConfigurationProvisioningNotCompletedException extends FormattableRuntimeException {

    public final static String USER_GROUP_MIGRATION_INCOMPLETE_MESSAGE_KEY
            = "user.group.migration.incomplete";
    public final static String FETCH_DIRECTORY_CONFIG_WITH_PROVISIONING_CHANGE_FAILED_MESSAGE_KEY
            = "fetch.directory.config.with.provisioning.change.failed";
    public final static String UPDATE_GROUPS_WITH_EXTERNAL_ID_FAILED_MESSAGE_KEY
            = "update.groups.with.external.id.failed";
    public final static String UPDATE_USERS_WITH_EXTERNAL_ID_FAILED_MESSAGE_KEY
            = "update.users.with.external.id.failed";
    /**
     * These are the parameter names used by the two parameterised factories below. The status and
     * the UUID are passed to addParameter as objects and are not converted to strings here.
     */
    public final static String MIGRATION_STATUS_PARAM = "migrationStatus";
    public final static String DIRECTORY_CONFIG_ID_PARAM = "directoryConfigId";

    public DirectoryConfigurationProvisioningNotCompletedException(String messageKey) {
        super(messageKey);
    }

    public static FormattableRuntimeException withUserGroupMigrationIncomplete(
            DirectoryConfigMigrationStatus migrationStatus) {
        return new DirectoryConfigurationProvisioningNotCompletedException(
                USER_GROUP_MIGRATION_INCOMPLETE_MESSAGE_KEY)
                .addParameter(MIGRATION_STATUS_PARAM, migrationStatus);
    }

    public static FormattableRuntimeException withFailedToFetchDirectoryConfigForProvisioningChange(
            UUID directoryConfigId) {
        return new DirectoryConfigurationProvisioningNotCompletedException(
                FETCH_DIRECTORY_CONFIG_WITH_PROVISIONING_CHANGE_FAILED_MESSAGE_KEY)
                .addParameter(DIRECTORY_CONFIG_ID_PARAM, directoryConfigId);
    }
    
    /**
     * Carries only the message key, with no parameter saying which groups were involved; the users
     * factory below works the same way.
     */
    public static FormattableRuntimeException withFailedToUpdateGroupsWithExternalId() {
        return new DirectoryConfigurationProvisioningNotCompletedException(
                UPDATE_GROUPS_WITH_EXTERNAL_ID_FAILED_MESSAGE_KEY);
    }
    
    public static FormattableRuntimeException withFailedToUpdateUsersWithExternalId() {
        return new DirectoryConfigurationProvisioningNotCompletedException(
                UPDATE_USERS_WITH_EXTERNAL_ID_FAILED_MESSAGE_KEY);
    }
}
