/*
 * Holds the token retention switch and the retention interval in minutes, forming the
 * token_retention section of the tenant configuration media.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Token Retention Media Type.
 */
@Schema(description = "")
public class TokenRetentionTo {
    /**
     * Boxed, so it can be null as well as true or false; a null is not turned into the schema's
     * default of false here.
     */
    private Boolean enabled;
    /**
     * Primitive, so a new instance, or a JSON body without retention_interval, yields 0 rather
     * than the documented 1440; no range is enforced.
     */
    private int retentionInterval;

    @Schema(description = "Specifies if token retention is enabled in Identity Broker."
                          + " When enabled, token are retained for the interval configured.",
            example = "true",
            defaultValue = "false",
            accessMode = Schema.AccessMode.READ_ONLY)
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @JsonProperty("retention_interval")
    @Schema(description = "Token retention interval in minutes.",
            example = "1440 in minutes (1-day)",
            defaultValue = "1440",
            accessMode = Schema.AccessMode.READ_ONLY)
    public int getRetentionInterval() {
        return retentionInterval;
    }

    public void setRetentionInterval(int retentionInterval) {
        this.retentionInterval = retentionInterval;
    }

    public TokenRetentionTo withEnabled(Boolean enabled) {
        setEnabled(enabled);
        return this;
    }

    public TokenRetentionTo withRetentionInterval(
            int retentionInterval) {
        setRetentionInterval(retentionInterval);
        return this;
    }


}
