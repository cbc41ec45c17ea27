/*
 * Lists the states of a migration run, with separate states for cancellation.
 */
package com.vmware.vidm.migration;

public enum MigrationRunStatusMedia {
    NOT_STARTED,
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    CANCEL_IN_PROGRESS,
    CANCEL_SUCCESS,
    CANCEL_FAILED,
}
