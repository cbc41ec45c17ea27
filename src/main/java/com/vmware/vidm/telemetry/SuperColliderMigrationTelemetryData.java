package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Migration data schema used to send data to SuperCollider service
 */
public class SuperColliderMigrationTelemetryData extends MigrationTelemetryData {

    @JsonProperty("@table")
    public void setDestination(String destination) {
        this.destination = destination;
    }
}
