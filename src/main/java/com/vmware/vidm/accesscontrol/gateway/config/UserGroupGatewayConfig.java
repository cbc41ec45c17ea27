package com.vmware.vidm.accesscontrol.gateway.config;

import com.vmware.vidm.common.http.client.ClientConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

public class UserGroupGatewayConfig {

    private URI serverBaseUrl;

    private Optional<ClientConfig> httpClientConfig = Optional.empty();

    public UserGroupGatewayConfig(String baseURI) {
        try {
            // Always make sure our base URL is to a "directory" (ends in a slash)
            // that way we can use relative URLs for sub-resources and endpoints and
            // trust that they will be correct.
            if (!baseURI.endsWith("/")) {
                baseURI += "/";
            }
            this.serverBaseUrl = new URI(baseURI);
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public URI getServerBaseUrl() {
        return this.serverBaseUrl;
    }

    public Optional<ClientConfig> getHttpClientConfig() {
        return httpClientConfig;
    }

    public void setHttpClientConfig(Optional<ClientConfig> httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
    }

    public UserGroupGatewayConfig withClientConfig(ClientConfig httpClientConfig) {
        setHttpClientConfig(Optional.of(httpClientConfig));
        return this;
    }
}
