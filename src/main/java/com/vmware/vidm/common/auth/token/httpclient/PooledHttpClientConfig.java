/*
 * Mutable settings for the pooled client, created only through aConfig with defaults and adjusted
 * by chained with-methods that each return the same instance.
 */
package com.vmware.vidm.common.auth.token.httpclient;

public class PooledHttpClientConfig {
    /**
     * Both timeouts are in milliseconds: 300000 is five minutes of waiting for response data, and
     * 3000 is three seconds to connect. 100 caps the number of pooled connections.
     */
    private int responseTimeout = 300000;
    private int connectionTimeout = 3000;
    private int maxHttpConnections = 100;

    private PooledHttpClientConfig() {
    }

    public static PooledHttpClientConfig aConfig() {
        return new PooledHttpClientConfig();
    }

    public PooledHttpClientConfig withReponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
        return this;
    }

    public PooledHttpClientConfig withConnectionimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public PooledHttpClientConfig withMaxHttpConnections(int maxHttpConnections) {
        this.maxHttpConnections = maxHttpConnections;
        return this;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getMaxHttpConnections() {
        return maxHttpConnections;
    }
}
