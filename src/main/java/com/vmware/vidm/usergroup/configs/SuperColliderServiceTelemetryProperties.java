/*
 * Binds properties under the supercollider.service prefix onto this component through its setters:
 * the ingest API, collector id and maximum retries. Values that are not configured stay null for
 * the strings and 0 for maxRetries.
 */
package com.vmware.vidm.usergroup.configs;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties("supercollider.service")
@Component
public class SuperColliderServiceTelemetryProperties {
    private String ingestApi;
    private String collectorId;
    private int maxRetries;

    public String getCollectorId() {
        return collectorId;
    }

    public void setCollectorId(String collectorId) {
        this.collectorId = collectorId;
    }

    public String getIngestApi() {
        return ingestApi;
    }

    public void setIngestApi(String ingestApi) {
        this.ingestApi = ingestApi;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }
}
