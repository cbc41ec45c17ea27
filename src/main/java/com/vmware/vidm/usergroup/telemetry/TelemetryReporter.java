/*
 * Contract for a component that sends one telemetry report per call.
 */
package com.vmware.vidm.usergroup.telemetry;

public interface TelemetryReporter {
    void sendTelemetry();
}
