/*
 * Migration statuses: in-progress, success and failed values for each of the backup, restore and
 * service-restart steps, plus not-started, cancelled and overall success.
 */
package com.vmware.vidm.migration;

public enum MigrationStatusMedia {
    NOT_STARTED,
    CANCELLED,
    BACKUP_IN_PROGRESS,
    RESTORE_IN_PROGRESS,
    SERVICE_RESTART_IN_PROGRESS,
    BACKUP_SUCCESS,
    RESTORE_SUCCESS,
    SERVICE_RESTART_SUCCESS,
    BACKUP_FAILED,
    RESTORE_FAILED,
    SERVICE_RESTART_FAILED,
    SUCCESS,
}
