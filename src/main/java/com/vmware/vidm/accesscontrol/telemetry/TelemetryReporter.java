package com.vmware.vidm.accesscontrol.telemetry;

/**
 * This interface defines how to report telemetry data.
 */
public interface TelemetryReporter {
    /**
     * Report the collected telemetry data.
     */
    void reportTelemetry();
}
