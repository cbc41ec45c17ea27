/*
 * Holds the analytics service settings bound from the analytics.service prefix: host, ingest API,
 * CEIP API and collector id.
 */
package com.vmware.vidm.usergroup.configs;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties("analytics.service")
@Component
public class AnalyticsServiceTelemetryProperties {
    /**
     * Each field stays null when its property is not set. Spring's relaxed binding maps keys such
     * as ingest-api to these names.
     */
    private String host;
    private String ingestApi;
    private String ceipApi;
    private String collectorId;

    public String getCollectorId() {
        return collectorId;
    }

    public void setCollectorId(final String collectorId) {
        this.collectorId = collectorId;
    }

    public String getCeipApi() {
        return ceipApi;
    }

    public void setCeipApi(final String ceipApi) {
        this.ceipApi = ceipApi;
    }

    public String getIngestApi() {
        return ingestApi;
    }

    public void setIngestApi(final String ingestApi) {
        this.ingestApi = ingestApi;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }
}
