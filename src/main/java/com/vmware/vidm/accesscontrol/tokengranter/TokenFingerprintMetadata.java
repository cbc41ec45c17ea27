package com.vmware.vidm.accesscontrol.tokengranter;

import java.util.UUID;

/**
 * What a token's fingerprint is computed from: the caller's IP address and user agent, and the
 * organisation network range configured on the client (may be null).
 */
public class TokenFingerprintMetadata {

    private String ipAddress;
    private String userAgent;
    private UUID orgNetworkId;

    public String getIpAddress() {
        return ipAddress;
    }

    public TokenFingerprintMetadata withIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public TokenFingerprintMetadata withUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public UUID getOrgNetworkId() {
        return orgNetworkId;
    }

    public TokenFingerprintMetadata withOrgNetworkId(UUID orgNetworkId) {
        this.orgNetworkId = orgNetworkId;
        return this;
    }
}
