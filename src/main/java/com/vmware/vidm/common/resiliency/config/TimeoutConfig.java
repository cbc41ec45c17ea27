/*
 * Holds connection and request timeouts whose defaults of 5000 and 20000 are set at construction.
 * A JSON document that omits either property keeps that default, and Jackson ignores unknown
 * properties.
 */
package com.vmware.vidm.common.resiliency.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Defines connection and request timeout parameters, in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeoutConfig implements Serializable {
    public static final long DEFAULT_CONNECTION_TIMEOUT_MILLIS = 5000;
    public static final long DEFAULT_REQUEST_TIMEOUT_MILLIS = 20000;

    private long connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MILLIS;

    private long requestTimeout = DEFAULT_REQUEST_TIMEOUT_MILLIS;

    /**
     * The public no-argument constructor lets Jackson create the object before calling the
     * setters; the field initializers supply the defaults.
     */
    public TimeoutConfig() {
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Routes through the setter and returns this for chaining.
     */
    public TimeoutConfig withConnectionTimeout(long connectionTimeout) {
        setConnectionTimeout(connectionTimeout);
        return this;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public TimeoutConfig withRequestTimeout(long requestTimeout) {
        setRequestTimeout(requestTimeout);
        return this;
    }
}
