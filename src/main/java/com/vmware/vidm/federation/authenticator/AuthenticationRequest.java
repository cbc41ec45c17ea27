/*
 * Carries what is needed to send a login to an identity provider: the target URI, whether to POST,
 * the form fields, a request id, and a flag to clear the token cookie. Instances come from the two
 * static factories; the POST factory sets isPost through a private chainable setter. More fields
 * are added by the public with-methods, which change this instance and return it.
 */
package com.vmware.vidm.federation.authenticator;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This is the information necessary to execute the identity provider authentication, which can be either a POST or a
 * redirect, optionally with form fields.
 */
@ParametersAreNonnullByDefault
public class AuthenticationRequest {
    private URI authenticationUri;
    private Map<String, String> formFields = new HashMap<>();
    private boolean isPost;
    private boolean clearTokenCookie;
    private String requestId;

    /**
     * Randomly generated identifier of the authentication state of this request.
     */
    private final UUID authStateId;

    protected AuthenticationRequest(URI authenticationUri, String requestId) {
        this.authenticationUri = authenticationUri;
        this.requestId = requestId;
        // A fresh random UUID for each instance, so two requests built with the same URI and
        // requestId still have different authStateIds.
        this.authStateId = UUID.randomUUID();
    }

    public static AuthenticationRequest newRedirectAuthenticationRequest(URI authenticationUri, String requestId) {
        return new AuthenticationRequest(authenticationUri, requestId);
    }

    public static AuthenticationRequest newPostAuthenticationRequest(URI authenticationUri, String requestId) {
        return new AuthenticationRequest(authenticationUri, requestId).withIsPost(true);
    }

    public URI getAuthenticationUri() { return authenticationUri; }

    public UUID getAuthStateId() { return authStateId; }

    public String getRequestId() { return requestId; }

    /**
     * Returns the live map, not a copy, so changes a caller makes to it show up in this request.
     */
    public Map<String, String> getFormFields() { return formFields; }

    public boolean isPost() {
        return isPost;
    }

    public boolean getClearTokenCookie() {
        return clearTokenCookie;
    }

    private AuthenticationRequest withIsPost(boolean isPost) {
        this.isPost = isPost;
        return this;
    }

    public AuthenticationRequest withClearTokenCookie(boolean clearTokenCookie) {
        this.clearTokenCookie = clearTokenCookie;
        return this;
    }

    public AuthenticationRequest withFormField(String name, String value) {
        // Reusing a name overwrites the earlier value, as HashMap.put does.
        formFields.put(name, value);
        return this;
    }
}
