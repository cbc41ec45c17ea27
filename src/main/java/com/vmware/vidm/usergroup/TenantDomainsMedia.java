/*
 * Pairs one tenant id with its domain names. Jackson binds both through the setters and skips
 * unknown fields.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The domain names of one tenant.
 */
@Schema(name = "TenantDomainsMedia", description = "Represents the domains of a tenant")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantDomainsMedia {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.tenantdomains+json";

    private String tenantId;
    /**
     * The list is stored and returned by reference, so a null or empty list reaches the caller
     * unchanged, and changes made through one reference are seen by every holder.
     */
    private List<String> domains;

    @Schema(description = "The tenant id", example = "tenant1")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Schema(description = "The domain names of the tenant", example = "[\"example.com\"]")
    public List<String> getDomains() {
        return domains;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }
}
