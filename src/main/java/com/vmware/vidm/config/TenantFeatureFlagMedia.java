/*
 * Carries one on/off flag for a service, optionally scoped to a tenant, keyed by name. Fluent
 * with-methods call the setters and return this. Enabled is set by the argument-free withEnabled
 * or withNotEnabled, or by setEnabled for a computed value.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media Type for a single TenantFeatureFlag")
public class TenantFeatureFlagMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".tenant.flag+json";

    private String service;
    /**
     * Marked not required in the schema; stays null unless set.
     */
    private String tenantId;
    private String name;
    /**
     * Primitive boolean, so a new flag reads as disabled until one of the enabling calls runs.
     */
    private boolean enabled;

    @Schema(description = "The service the TenantFeatureFlag belongs to. Case-insensitive", required = true, example = "WORKSPACE")
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public TenantFeatureFlagMedia withService(String value) {
        this.setService(value);
        return this;
    }

    @Schema(description = "The tenant the TenantFeatureFlag belongs to. Case-insensitive", required = false, example = "EXAMPLE")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public TenantFeatureFlagMedia withTenantId(String value) {
        this.setTenantId(value);
        return this;
    }

    @Schema(description = "The name of the TenantFeatureFlag.", required = true, example = "users.jit.enabled")
    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public TenantFeatureFlagMedia withName(String value) {
        this.setName(value);
        return this;
    }

    @Schema(description = "Is the TenantFeatureFlag enabled.", required = true, example = "true")
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Example: new
     * TenantFeatureFlagMedia().withService("WORKSPACE").withName("users.jit.enabled").withEnabled()
     * yields an enabled flag with no tenant.
     */
    public TenantFeatureFlagMedia withEnabled() {
        this.setEnabled(true);
        return this;
    }

    /**
     * Needed to switch back to false on a reused instance, since no with-method takes a boolean.
     */
    public TenantFeatureFlagMedia withNotEnabled() {
        this.setEnabled(false);
        return this;
    }
}
