/*
 * Holds the client details captured with a token: user agent, IP address and an optional org
 * network UUID. Unknown JSON properties are ignored when it is read back. Setters and with-methods
 * both write the same three fields. The with-methods change this object and return it rather than
 * a copy, so calls can be chained.
 */
package com.vmware.vidm.token.datastore.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.annotation.Nullable;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Skipping unknown properties lets JSON written with extra fields still be read into this class
 * without failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ParametersAreNonnullByDefault
public class FingerprintMetadata {

    private String userAgent;
    private String ipAddress;
    private UUID orgNetworkId;

    public String getUserAgent() {
        return this.userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    @Nullable
    public UUID getOrgNetworkId() {
        return this.orgNetworkId;
    }

    public void setOrgNetworkId(UUID orgNetworkId) {
        this.orgNetworkId = orgNetworkId;
    }

    public FingerprintMetadata withUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public FingerprintMetadata withIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    /**
     * Sets orgNetworkId, the same field setOrgNetworkId writes, even though the method name
     * differs.
     */
    public FingerprintMetadata withNetworkId(UUID networkId) {
        this.orgNetworkId = networkId;
        return this;
    }
}
