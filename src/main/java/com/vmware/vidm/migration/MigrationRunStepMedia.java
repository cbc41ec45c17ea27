/*
 * Names the steps a migration run goes through: backup, restore and service restart.
 */
package com.vmware.vidm.migration;

public enum MigrationRunStepMedia {
    BACKUP,
    RESTORE,
    SERVICE_RESTART
}
