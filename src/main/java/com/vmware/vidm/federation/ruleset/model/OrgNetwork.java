/*
 * Mutable record of an organization network: an id, a name, an optional description and a string
 * of IP address ranges. The validation annotations require the id and a non-blank name and ranges
 * only when a validator is run; the setters and with-methods accept any value. The with-methods
 * return this, so calls chain on the same object, and unknown JSON properties are ignored.
 */
package com.vmware.vidm.federation.ruleset.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrgNetwork {

    @NotNull
    private UUID orgNetworkId;

    @NotBlank
    private String name;

    private String description;

    /**
     * Kept as one string; its format is not parsed or checked here.
     */
    @NotBlank
    private String ipAddressRanges;

    public UUID getOrgNetworkId() {
        return orgNetworkId;
    }

    public void setOrgNetworkId(UUID orgNetworkId) {
        this.orgNetworkId = orgNetworkId;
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

    /**
     * Example: new OrgNetwork().withOrgNetworkId(id).withName(name) sets both fields on the same
     * object.
     */
    public OrgNetwork withOrgNetworkId(UUID orgNetworkId) {
        setOrgNetworkId(orgNetworkId);
        return this;
    }

    public OrgNetwork withName(String name) {
        setName(name);
        return this;
    }

    public OrgNetwork withIpAddressRanges(String ipAddressRanges) {
        setIpAddressRanges(ipAddressRanges);
        return this;
    }
}
