package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * SuperCollider Telemetry data to contain the destination table and payload structure
 */
public class SuperColliderTelemetryData extends TelemetryData {

    @JsonProperty("@table")
    public void setDestination(String destination) {
        this.destination = destination;
    }
}
