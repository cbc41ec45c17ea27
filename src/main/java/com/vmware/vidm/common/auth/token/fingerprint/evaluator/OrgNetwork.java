package com.vmware.vidm.common.auth.token.fingerprint.evaluator;

import java.util.UUID;

/**
 * An org network as the network range evaluator needs it: its id, its IP address ranges (JSON, as stored with
 * the network) and whether tokens bound to it are range-checked.
 */
public class OrgNetwork {

    private UUID orgNetworkId;
    private String ipAddressRanges;
    private boolean enableTokenFingerprintRange;

    public UUID getOrgNetworkId() {
        return orgNetworkId;
    }

    public OrgNetwork withOrgNetworkId(UUID orgNetworkId) {
        this.orgNetworkId = orgNetworkId;
        return this;
    }

    public String getIpAddressRanges() {
        return ipAddressRanges;
    }

    public OrgNetwork withIpAddressRanges(String ipAddressRanges) {
        this.ipAddressRanges = ipAddressRanges;
        return this;
    }

    public boolean isEnableTokenFingerprintRange() {
        return enableTokenFingerprintRange;
    }

    public OrgNetwork enableTokenFingerprintRange(boolean enableTokenFingerprintRange) {
        this.enableTokenFingerprintRange = enableTokenFingerprintRange;
        return this;
    }
}
