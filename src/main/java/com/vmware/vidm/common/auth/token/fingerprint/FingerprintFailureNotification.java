/*
 * Holds what the fingerprint validator reports about a failed check: the token id, the token when
 * one was given, the request's user agent and IP address, the network id from the fingerprint, and
 * whether the request was allowed under monitoring. Fields are mutable, and the with-methods
 * return this same instance for chaining.
 */
package com.vmware.vidm.common.auth.token.fingerprint;

import com.vmware.vidm.common.auth.token.Token;

import jakarta.annotation.Nullable;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FingerprintFailureNotification {
    private String tokenId;
    /**
     * Null when validation started from a token id rather than a token.
     */
    private Token token;
    private String userAgent;
    private String ipAddress;
    /**
     * Taken from the fingerprint's r: part; null when that part is absent or is not a valid UUID.
     */
    private UUID orgNetworkId;
    /**
     * True means the failure was recorded but the request was still accepted.
     */
    private boolean monitoringMode;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Nullable
    public UUID getOrgNetworkId() {
        return orgNetworkId;
    }

    public void setOrgNetworkId(@Nullable UUID orgNetworkId) {
        this.orgNetworkId = orgNetworkId;
    }

    public boolean isMonitoringMode() {
        return monitoringMode;
    }

    public void setMonitoringMode(boolean monitoringMode) {
        this.monitoringMode = monitoringMode;
    }


    public FingerprintFailureNotification withTokenId(String tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public FingerprintFailureNotification withToken(@Nullable Token token) {
        this.token = token;
        return this;
    }

    public FingerprintFailureNotification withUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public FingerprintFailureNotification withIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public FingerprintFailureNotification withOrgNetworkId(@Nullable UUID orgNetworkId) {
        this.orgNetworkId = orgNetworkId;
        return this;
    }

    public FingerprintFailureNotification withMonitoringMode(boolean mode) {
        this.monitoringMode = mode;
        return this;
    }
}
