/*
 * Carries the token time-to-live limits as a mutable bean: a nullable enabled flag and two int
 * maxima, which the schema annotations document as minutes. Values are set either through plain
 * setters or through the with-methods, which call those same setters and return this so calls can
 * be chained. Nothing here applies the schema default values, so an instance built without setters
 * reports zero for both limits and null for enabled.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Token Maximum Time-to-live")
public class MaxTokenTtlTo {

    /**
     * Boxed Boolean, so it stays null until set; any caller that unboxes the result of isEnabled()
     * must handle that case.
     */
    private Boolean enabled;
    private int maxApiTokenTtl;
    private int maxAccessTokenTtl;

    @Schema(description = "Specifies if token retention is enabled in Identity Broker." +
            " When enabled, token are retained for the interval configured.", example = "true", defaultValue = "false", accessMode = Schema.AccessMode.READ_ONLY)
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The snake_case name placed on the getter names the JSON property, and Jackson applies it to
     * the matching setter as well, so reading and writing use the same key.
     */
    @JsonProperty("max_api_token_ttl")
    @Schema(description = "Interval in number of minutes." +
            " API-Token time-to-live requested should not exceed the maximum specified.", example ="129600 in minutes (90-days)", defaultValue = "262800", accessMode = Schema.AccessMode.READ_ONLY)
    public int getMaxApiTokenTtl() {
        return maxApiTokenTtl;
    }

    public void setMaxApiTokenTtl(int maxApiTokenTtl) {
        this.maxApiTokenTtl = maxApiTokenTtl;
    }

    @JsonProperty("max_access_token_ttl")
    @Schema(description = "Interval in number of minutes." +
            " Access-Token time-to-live requested should not exceed the maximum specified.", example ="480 in minutes (8-hours)", defaultValue = "60", accessMode = Schema.AccessMode.READ_ONLY)
    public int getMaxAccessTokenTtl() {
        return maxAccessTokenTtl;
    }

    public void setMaxAccessTokenTtl(int maxAccessTokenTtl) {
        this.maxAccessTokenTtl = maxAccessTokenTtl;
    }

    public MaxTokenTtlTo withEnabled(final Boolean enabled) {
        setEnabled(enabled);
        return this;
    }

    public MaxTokenTtlTo withMaxApiTokenTtl(final int maxApiTokenTtl) {
        setMaxApiTokenTtl(maxApiTokenTtl);
        return this;
    }

    public MaxTokenTtlTo withMaxAccessTokenTtl(final int maxAccessTokenTtl) {
        setMaxAccessTokenTtl(maxAccessTokenTtl);
        return this;
    }
}
