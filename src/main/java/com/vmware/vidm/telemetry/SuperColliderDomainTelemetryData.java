package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Domain information to be sent over telemetry table
 */
public class SuperColliderDomainTelemetryData extends DomainTelemetryData {

    @JsonProperty("@table")
    public void setDestination(String destination) {
        this.destination = destination;
    }
}
