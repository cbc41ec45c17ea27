/*
 * Common base for telemetry payloads, holding a destination plus instance and customer ids that
 * Jackson maps to snake_case JSON keys through the setter annotations.
 */
package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class BaseTelemetryData {
    /**
     * Starts as "vidb" and stays so unless a subclass's setDestination assigns it.
     */
    protected String destination = "vidb";
    private String vidbInstanceId;
    private String customerId;

    public abstract void setDestination(String destination);
    public String getDestination() {
        return destination;
    }

    public String getVidbInstanceId() {
        return vidbInstanceId;
    }

    @JsonProperty("vidb_instance_id")
    public void setVidbInstanceId(String vidbInstanceId) {
        this.vidbInstanceId = vidbInstanceId;
    }

    public String getCustomerId() {
        return customerId;
    }

    @JsonProperty("customer_id")
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
