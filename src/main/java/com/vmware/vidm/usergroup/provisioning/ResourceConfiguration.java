/*
 * Holds one on/off flag for a resource, disabled by default. withEnabled sets it and returns the
 * same instance for chaining, while setEnabled serves bean-style binding.
 */
package com.vmware.vidm.usergroup.provisioning;

import io.swagger.v3.oas.annotations.media.Schema;

public class ResourceConfiguration {

    boolean enabled = false;

    public ResourceConfiguration withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Schema(description = "Whether the resource is enabled ",
            example = "false",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
