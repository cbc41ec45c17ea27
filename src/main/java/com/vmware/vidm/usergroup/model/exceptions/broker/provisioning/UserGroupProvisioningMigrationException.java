/*
 * Reports two failures of a provisioning migration, updating a provisioning status and updating a
 * directory id, following the same pattern as the other MultiFormattableRuntimeException
 * subclasses: instance methods wrap a key in a FormattableImpl, pass it to withFormatable and
 * return the cast result.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.provisioning;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Exception during provisioning migration.
 */
public class UserGroupProvisioningMigrationException extends MultiFormattableRuntimeException {
    public static final String FAILED_TO_UPDATE_PROVISIONING_STATUS = "failed.to.update.provisioning.status";
    public static final String FAILED_TO_UPDATE_DIRECTORY_ID = "failed.to.update.directory.id";

    public UserGroupProvisioningMigrationException forFailedToUpdateProvisioningStatus() {
        return (UserGroupProvisioningMigrationException) withFormatable(
                new FormattableImpl(FAILED_TO_UPDATE_PROVISIONING_STATUS));
    }

    /**
     * Uses FAILED_TO_UPDATE_DIRECTORY_ID, the key for a failed directory id update.
     */
    public UserGroupProvisioningMigrationException forFailedToMigrateUserAndGroupsToNewDirectory() {
        return (UserGroupProvisioningMigrationException) withFormatable(
                new FormattableImpl(FAILED_TO_UPDATE_DIRECTORY_ID));
    }

}
