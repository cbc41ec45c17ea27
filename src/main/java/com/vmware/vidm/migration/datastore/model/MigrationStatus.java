/*
 * States of a migration run: in-progress, success and failed variants for backup, restore, service
 * restart and cancel, plus NOT_STARTED and SUCCESS.
 */
package com.vmware.vidm.migration.datastore.model;

public enum MigrationStatus {
    NOT_STARTED,
    BACKUP_IN_PROGRESS,
    RESTORE_IN_PROGRESS,
    SERVICE_RESTART_IN_PROGRESS,
    CANCEL_IN_PROGRESS,
    BACKUP_SUCCESS,
    RESTORE_SUCCESS,
    SERVICE_RESTART_SUCCESS,
    CANCEL_SUCCESS,
    BACKUP_FAILED,
    RESTORE_FAILED,
    SERVICE_RESTART_FAILED,
    CANCEL_FAILED,
    SUCCESS,
}
