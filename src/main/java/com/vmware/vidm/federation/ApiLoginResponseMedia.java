/*
 * Holds the result of an API login: an optional session token, stored as null when absent, and an
 * admin flag fixed at false.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Optional;

@Schema(description = "Represents a login response from API login")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiLoginResponseMedia {
    private String sessionToken;
    /**
     * No constructor or setter in this class changes it, so every instance reports false.
     */
    private boolean isAdmin = false;

    private ApiLoginResponseMedia() {
    }

    /**
     * Unwraps the Optional so an empty value serializes as a null sessionToken; passing a null
     * Optional throws here.
     */
    public ApiLoginResponseMedia(final Optional<String> sessionToken) {
        this.sessionToken = sessionToken.orElse(null);
    }

    @Schema(description = "session token. Only set if requested")
    public String getSessionToken() {
        return sessionToken;
    }

    @Schema(description = "Is always false, returned for backward compatibility",requiredMode = Schema.RequiredMode.REQUIRED)
    public boolean isAdmin() {
        return isAdmin;
    }
}
