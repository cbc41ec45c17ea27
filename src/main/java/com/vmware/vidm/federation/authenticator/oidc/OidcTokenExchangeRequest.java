/*
 * Mutable holder for an OIDC token exchange call: access token, ID token, user agent, IP address
 * and free-form context parameters. The four string properties have Bean Validation @NotBlank
 * constraints on their getters. A validator therefore reports each null, empty or whitespace-only
 * value under its message key, and nothing checks the values when they are set. Fields can be
 * filled through plain setters or through the chaining with* methods, which set the same field and
 * return this.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import jakarta.validation.constraints.NotBlank;

import java.util.HashMap;
import java.util.Map;

public class OidcTokenExchangeRequest {
    private String accessToken;
    private String idToken;
    private String userAgent;
    private String ipAddress;
    /**
     * Starts as an empty mutable map. Either setter can replace it, even with null, and stores the
     * caller's map without copying.
     */
    private Map<String, Object> contextParameters = new HashMap<>();

    @NotBlank(message = "oidc.token.exchange.access.token.required")
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    @NotBlank(message = "oidc.token.exchange.id.token.required")
    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(final String idToken) {
        this.idToken = idToken;
    }

    @NotBlank(message = "oidc.token.exchange.user.agent.required")
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    @NotBlank(message = "oidc.token.exchange.ip.address.required")
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Returns the live map, so changes made by a caller alter this request.
     */
    public Map<String, Object> getContextParameters() {
        return contextParameters;
    }

    public void setContextParameters(Map<String, Object> contextParameters) {
        this.contextParameters = contextParameters;
    }

    public OidcTokenExchangeRequest withAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public OidcTokenExchangeRequest withIdToken(String idToken) {
        this.idToken = idToken;
        return this;
    }

    public OidcTokenExchangeRequest withUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public OidcTokenExchangeRequest withIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public OidcTokenExchangeRequest withContextParameters(Map<String, Object> contextParameters) {
        this.contextParameters = contextParameters;
        return this;
    }
}
