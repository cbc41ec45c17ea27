package com.vmware.vidm.federation.cds.media;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Global "ws1SupportConfiguration" config item: where the WS1 Support identity provider is served.
 * Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ws1SupportConfigurationMedia {

    /**
     * Base URL of the WS1 Support identity provider, without a trailing slash; the well-known
     * configuration path is appended to it.
     */
    private String baseUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
