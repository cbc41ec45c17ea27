/*
 * Holds two settings for deactivating inactive JIT users: an on/off flag and a dormancy threshold
 * in minutes. Bean Validation checks that the threshold lies within fixed bounds, and the with*
 * methods delegate to the setters so calls can be chained.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

/*
* JIT user deactivation to model for configuration.
* */
@Schema(description = "Configuration properties used in deactivating inactive JIT users.")
public class DeactivateJitUserTo {

    /**
     * This is a Boolean object rather than a primitive, so a flag that was never set stays null
     * instead of false.
     */
    private Boolean enabled;

    @Min(value = 10080L,
            message = "Lower bound exceeded for dormancy threshold")
    @Max(value = 259200L,
            message = "Upper bound exceeded for dormancy threshold")
    private int dormancyThreshold;

    @Schema(description = "Specifies if inactive JIT users are deactivated.",
            example = "true", defaultValue = "false",
            accessMode = Schema.AccessMode.READ_ONLY)
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @JsonProperty("dormancy_threshold")
    @Schema(description = "JIT user time-to-live in minutes. If user remains active for this duration after user has logged in.",
            example = "43200 minutes (30-days)",
            defaultValue = "43200", maximum = "259200 (180-days)",
            minimum = "10080 (7-day)",
            accessMode = Schema.AccessMode.READ_ONLY)
    public int getDormancyThreshold() {
        return dormancyThreshold;
    }

    public void setDormancyThreshold(int dormancyThreshold) {
        this.dormancyThreshold = dormancyThreshold;
    }

    public DeactivateJitUserTo withDormancyThreshold(int dormancyThreshold) {
        this.setDormancyThreshold(dormancyThreshold);
        return this;
    }

    public DeactivateJitUserTo withEnabled(Boolean enabled) {
        this.setEnabled(enabled);
        return this;
    }
}
