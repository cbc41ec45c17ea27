/*
 * Three filter choices for reporting users: with a device, without one, or all.
 */
package com.vmware.vidm.usergroup.model.business;

public enum MigrationReportingUserAttributeFilter {
    WITH_DEVICE,
    WITHOUT_DEVICE,
    ALL
}
