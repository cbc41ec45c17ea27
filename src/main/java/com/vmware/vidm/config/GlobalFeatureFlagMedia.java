/*
 * Carries one global on/off flag keyed by service and name. It is built by chaining with-methods
 * that call the setters and return this.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media Type for a single GlobalFeatureFlag")
public class GlobalFeatureFlagMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".global.flag+json";

    private String service;
    private String name;
    /**
     * Primitive, so an instance reads as disabled until enabled is set.
     */
    private boolean enabled;

    @Schema(description = "The service the GlobalFeatureFlag belongs to. Case-insensitive", required = true, example = "ANALYTICS")
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public GlobalFeatureFlagMedia withService(String value) {
        this.setService(value);
        return this;
    }

    @Schema(description = "The name of the GlobalFeatureFlag.", required = true, example = "data.policy.delete")
    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public GlobalFeatureFlagMedia withName(String value) {
        this.setName(value);
        return this;
    }

    @Schema(description = "Is the GlobalFeatureFlag enabled.", required = true, example = "true")
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Takes no argument. Chain withEnabled or withNotEnabled to fix the state, or call setEnabled
     * with a computed boolean.
     */
    public GlobalFeatureFlagMedia withEnabled() {
        this.setEnabled(true);
        return this;
    }

    /**
     * Resets to false, for example on a reused instance that was enabled earlier.
     */
    public GlobalFeatureFlagMedia withNotEnabled() {
        this.setEnabled(false);
        return this;
    }
}
