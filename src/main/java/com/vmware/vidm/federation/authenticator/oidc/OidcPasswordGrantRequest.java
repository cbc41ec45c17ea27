package com.vmware.vidm.federation.authenticator.oidc;

import jakarta.validation.constraints.NotBlank;

/**
 * Username and password of a password grant request. Both are required; a blank one fails validation
 * of the request when it reaches the service.
 */
public class OidcPasswordGrantRequest {

    private String username;
    private String password;

    @NotBlank
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @NotBlank
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Leaves the password out, so the request can be logged.
     */
    @Override
    public String toString() {
        return "OidcPasswordGrantRequest{username='" + username + "'}";
    }
}
