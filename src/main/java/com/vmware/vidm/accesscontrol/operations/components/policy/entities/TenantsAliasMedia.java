/*
 * Maps tenant alias strings to tenant strings as a media type, compared and hashed by that map
 * plus the parent's state.
 */
package com.vmware.vidm.accesscontrol.operations.components.policy.entities;

import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Domain entity for tenant's alias info list
 */
public class TenantsAliasMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.tenants.tenantalias.list+json";

    /**
     * Starts as an empty HashMap, which the private no-arg constructor keeps; the public
     * constructor and setter replace it with the caller's map by reference, so later changes to
     * that map show here and a null argument leaves the field null.
     */
    private Map<String, String> tenantAliasToTenant = new HashMap<>();

    private TenantsAliasMedia() {
    }

    public TenantsAliasMedia(Map<String,String> tenantAliasMap) {
        this.tenantAliasToTenant = tenantAliasMap;
    }

    public Map<String, String> getTenantAliasToTenant() {
        return tenantAliasToTenant;
    }

    public void setTenantAliasToTenant(Map<String, String> tenantAliasToTenant) {
        this.tenantAliasToTenant = tenantAliasToTenant;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, and the map comparison uses Map.equals, so two instances
        // match when they hold the same alias-to-tenant entries regardless of map implementation.
        if (o == null || o.getClass() != this.getClass()) return false;
        TenantsAliasMedia that = (TenantsAliasMedia) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(tenantAliasToTenant, that.tenantAliasToTenant)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(tenantAliasToTenant)
                .toHashCode();
    }
}
