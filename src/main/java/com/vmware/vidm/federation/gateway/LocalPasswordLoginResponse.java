/*
 * Response body of a local password authentication call; Jackson ignores unknown JSON fields when
 * reading it. The fluent with-methods return this, so a response can also be built in a single
 * chain.
 */
package com.vmware.vidm.federation.gateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response of a local password authentication request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalPasswordLoginResponse {

    /**
     * Outcome reported by the authentication endpoint. Only SUCCESS counts as a successful login.
     */
    public static enum AuthResult {
        SUCCESS, FAILURE
    };

    /**
     * Null when the response carried no auth result; the caller then treats the login as failed.
     */
    private AuthResult authResult;

    private String id;

    /**
     * The caller writes this only to the debug log; it plays no part in deciding success.
     */
    private String errorMessage;

    public String getId() {
        return id;
    }

    public LocalPasswordLoginResponse withId(final String id) {
        this.id = id;
        return this;
    }

    public AuthResult getAuthResult() {
        return authResult;
    }

    public LocalPasswordLoginResponse withAuthResult(final AuthResult authResult) {
        this.authResult = authResult;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public LocalPasswordLoginResponse withErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
