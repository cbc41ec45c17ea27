/*
 * Contract for a SCIM query counter that is incremented and read, with optional reset.
 */
package com.vmware.vidm.usergroup.telemetry;

public interface TelemetryCollector {
    int getScimQueriesCount(boolean shouldReset);

    int incrementScimQueriesCount();
}
