/*
 * Per-configuration migration state: COMPLETED, IN_PROGRESS or ERROR.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

public enum DirectoryConfigMigrationStatus {
    COMPLETED,
    IN_PROGRESS,
    ERROR
}
