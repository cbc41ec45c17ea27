/*
 * Holds whether the all users group is enabled, as a nullable Boolean that stays null until set.
 */
package com.vmware.vidm.accesscontrol;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Configure all users group")
public class AllUsersGroupTo {

    private Boolean enabled;

    @Schema(description = "Specifies if all users group is enabled in Identity Broker.", example = "true",
            defaultValue = "false", accessMode = Schema.AccessMode.READ_ONLY)
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Delegates to setEnabled and returns this for chaining.
     */
    public AllUsersGroupTo withEnabled(Boolean enabled) {
        setEnabled(enabled);
        return this;
    }
}
