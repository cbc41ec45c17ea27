/*
 * Carries the credentials for an API login: a user name and password set through the public
 * constructor, plus an optional domain and a token flag set afterward through chainable
 * with-methods. Input limits are declared as Bean Validation constraints on the getters, so they
 * are checked only when a validator runs against an instance, and each failure reports a message
 * key rather than text.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@Schema(description = "Represents a login request using API")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiLoginRequestMedia {
    private String username;
    private String password;
    private String domain;
    /**
     * Defaults to true, so a request that never calls withIssueToken, or whose JSON omits the
     * field, asks for a session token.
     */
    private boolean issueToken = true;

    private ApiLoginRequestMedia() {
    }

    public ApiLoginRequestMedia(final String userName,
                                final String password) {
        this.username = userName;
        this.password = password;
    }

    @Schema(description = "user name", maxLength = 150,requiredMode = Schema.RequiredMode.REQUIRED)
    @UserIdentifierConstraint(max=150, message = "invalid.login.api.username")
    @NotBlank(message = "login.api.username.required")
    public String getUsername() {
        return username;
    }

    @Schema(description = "password", maxLength = 250,requiredMode = Schema.RequiredMode.REQUIRED)
    @Size(max=250, message = "invalid.login.api.password.length")
    @NotBlank(message = "login.api.password.required")
    public String getPassword() {
        return password;
    }

    @Schema(description = "user domain", maxLength = 253)
    @DomainConstraint(max = 253, message = "invalid.login.api.domain")
    public String getDomain() {
        return domain;
    }

    @Schema(description="Indicates if a session token must be issued")
    public boolean isIssueToken() {
        return issueToken;
    }

    /**
     * Mutates this instance and returns it so calls chain, e.g. new ApiLoginRequestMedia(u,
     * p).withDomain(d).withIssueToken(false).
     */
    public ApiLoginRequestMedia withDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    public ApiLoginRequestMedia withIssueToken(final boolean issueToken) {
        this.issueToken = issueToken;
        return this;
    }
}
