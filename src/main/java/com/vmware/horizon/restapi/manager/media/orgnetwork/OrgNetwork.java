/*
 * Holds one org network's settings as a mutable bean that Jackson fills through the setters and
 * writes through the getters, dropping unknown JSON properties; nothing here parses or checks the
 * values.
 */
package com.vmware.horizon.restapi.manager.media.orgnetwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * A tenant's org network as the tenant settings API returns it. ipAddressRanges is the JSON text of
 * the network's IP ranges, read through com.tricipher.saas.to.net.IPAddressRanges.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrgNetwork {

    /**
     * Null when the JSON has no uuid; nothing here generates one.
     */
    private UUID uuid;
    private String name;
    private String description;
    /**
     * Kept as raw text; callers must parse it themselves, and null here means the JSON carried no
     * ranges.
     */
    private String ipAddressRanges;
    /**
     * Primitive flags, so a property missing from the JSON reads as false rather than null.
     */
    private boolean enableTokenFingerprintRange;
    private boolean defaultNetwork;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIpAddressRanges() {
        return ipAddressRanges;
    }

    public void setIpAddressRanges(String ipAddressRanges) {
        this.ipAddressRanges = ipAddressRanges;
    }

    public boolean isEnableTokenFingerprintRange() {
        return enableTokenFingerprintRange;
    }

    public void setEnableTokenFingerprintRange(boolean enableTokenFingerprintRange) {
        this.enableTokenFingerprintRange = enableTokenFingerprintRange;
    }

    public boolean isDefaultNetwork() {
        return defaultNetwork;
    }

    public void setDefaultNetwork(boolean defaultNetwork) {
        this.defaultNetwork = defaultNetwork;
    }
}
