package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper to add the Analytics specific metadata to the Analytics Domain telemetry data.
 */
public class AnalyticsDomainTelemetryData extends DomainTelemetryData {

    /**
     * Telemetry data object from analytics service requires @type property to be present before
     * sending analytics data. JsonProperty only adds 1 additional field
     *
     * @param destination
     *            the contract type
     */
    @JsonProperty("@type")
    public void setDestination(String destination) {
        // Jackson binds the "@type" key to this setter, which fills the inherited destination
        // field; changing the annotation changes that key.
        this.destination = destination;
    }
}
