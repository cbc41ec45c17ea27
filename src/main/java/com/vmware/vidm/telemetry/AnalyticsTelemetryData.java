package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper to add analytics specific metadata to the telemetry data.
 */
public class AnalyticsTelemetryData extends TelemetryData {

    /**
     * Telemetry data object from analytics service requires @type property to be present before
     * sending analytics data. JsonProperty only adds 1 additional field
     *
     * @param destination
     *            the contract type
     */
    @JsonProperty("@type")
    public void setDestination(String destination) {
        // The "@type" key binds to this setter and fills the inherited destination field of
        // TelemetryData.
        this.destination = destination;
    }

}
