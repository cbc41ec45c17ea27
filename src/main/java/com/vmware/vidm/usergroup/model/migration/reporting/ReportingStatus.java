/*
 * Lifecycle values for a reporting run: in progress, completed, cancelled or failed.
 */
package com.vmware.vidm.usergroup.model.migration.reporting;

public enum ReportingStatus {
    IN_PROGRESS,
    COMPLETED,
    CANCELLED,
    FAILED;
}
