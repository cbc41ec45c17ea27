/*
 * Request body naming the tenants whose domains are wanted. findTenantDomains in
 * UserGroupOperations posts it with this media type as its Content-Type.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The ids of the tenants whose domains are requested.
 */
@Schema(name = "TenantIdsMedia", description = "Represents a list of tenant ids")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantIdsMedia {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.tenantids+json";

    /**
     * The list is stored by reference, with no check for null, an empty list or duplicate ids.
     */
    private List<String> tenantIds;

    @Schema(description = "The tenant ids", example = "[\"tenant1\", \"tenant2\"]")
    public List<String> getTenantIds() {
        return tenantIds;
    }

    public void setTenantIds(List<String> tenantIds) {
        this.tenantIds = tenantIds;
    }
}
