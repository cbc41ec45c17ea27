/*
 * Fluent result of an authorization, holding an optional code, access token, ID token, token type
 * and expiry, all as Strings. Each with method sets one field on the same instance and returns it,
 * and any field not set reads as null.
 */
package com.vmware.vidm.accesscontrol.model;

public class AuthorizationResult {

    private String code;

    private String accessToken;

    private String idToken;

    private String tokenType;

    /**
     * The expiry is kept as a String and passed through as given, with no numeric parsing.
     */
    private String expiresIn;

    public AuthorizationResult withCode(final String code) {
        this.code = code;
        return this;
    }

    public AuthorizationResult withAccessToken(final String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public AuthorizationResult withIdToken(final String idToken) {
        this.idToken = idToken;
        return this;
    }

    public AuthorizationResult withTokenType(final String tokenType) {
        this.tokenType = tokenType;
        return this;
    }

    public AuthorizationResult withExpiresIn(final String expiresIn) {
        this.expiresIn = expiresIn;
        return this;
    }

    public String getCode() {
        return code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getExpiresIn() {
        return expiresIn;
    }
}
