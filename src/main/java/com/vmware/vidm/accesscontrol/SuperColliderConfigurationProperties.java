/*
 * Holds settings that Spring Boot binds from properties under the supercollider.service prefix:
 * the ingest API URL, the collector id and a retry limit, exposed through plain getters and
 * setters.
 */
package com.vmware.vidm.accesscontrol;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "supercollider.service")
public class SuperColliderConfigurationProperties {

    /**
     * URL of the ingest api
     */
    private String ingestApi;
    /**
     * Id of the collector
     */
    private String collectorId;
    /**
     * Max number of retries per failed request
     */
    private int maxRetries;

    public String getIngestApi() {
        return ingestApi;
    }

    public void setIngestApi(final String ingestApi) {
        this.ingestApi = ingestApi;
    }

    public String getCollectorId() {
        return collectorId;
    }

    public void setCollectorId(final String collectorId) {
        this.collectorId = collectorId;
    }

    /**
     * Returns 0 when the property is not set because the field is a primitive int, while the unset
     * string properties stay null.
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }
}
