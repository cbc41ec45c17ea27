/*
 * Holds a map from tenant alias to tenant, annotated so that JSON deserialization ignores unknown
 * properties.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantAliasMap {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.tenants.tenantalias.list+json";

    private Map<String, String> tenantAliasToTenant = new HashMap<>();

    /**
     * Keeps the initial empty HashMap; Jackson can call a private no-argument constructor and then
     * fill the map through the setter.
     */
    private TenantAliasMap() {
    }

    /**
     * Stores the given map itself without copying it, so later changes to that map show through.
     */
    public TenantAliasMap(Map<String, String> tenantAliasMap) {
        this.tenantAliasToTenant = tenantAliasMap;
    }

    public Map<String, String> getTenantAliasToTenant() {
        return tenantAliasToTenant;
    }

    public void setTenantAliasToTenant(Map<String, String> tenantAliasToTenant) {
        this.tenantAliasToTenant = tenantAliasToTenant;
    }
}
