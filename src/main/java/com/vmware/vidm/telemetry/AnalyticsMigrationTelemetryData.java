package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper to add the Analytics specific metadata to the Analytics Migration telemetry data.
 */
public class AnalyticsMigrationTelemetryData extends MigrationTelemetryData {

    /**
     * Telemetry data object from analytics service requires @type property to be present before
     * sending analytics data. JsonProperty only adds 1 additional field
     *
     * @param destination
     *            the contract type
     */
    @JsonProperty("@type")
    public void setDestination(String destination) {
        // Same "@type" binding as the domain wrapper: the value lands in the inherited destination
        // field of the migration data.
        this.destination = destination;
    }
}
