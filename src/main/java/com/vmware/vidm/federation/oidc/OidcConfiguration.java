/*
 * Holds the endpoint URLs and supported scopes read from an OpenID Connect discovery document, and
 * is stored in a cache as a CachedObject. Jackson maps the standard discovery keys to these fields
 * through the annotated getters. The fluent with* methods call the matching setter and return this
 * same instance, so values can be chained.
 */
package com.vmware.vidm.federation.oidc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.cache.CachedObject;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class OidcConfiguration extends CachedObject {

    private String authorizationUrl;

    private String tokenUrl;

    private String issuerUrl;

    private String jwksUrl;

    private String userInfoUrl;

    /**
     * Set by reference as passed in; OidcConfigurationService reads the five URLs but not this
     * list.
     */
    private List<String> scopesSupported;

    /**
     * With the annotation on the getter, Jackson renames the whole property, so the plain setter
     * below also receives "authorization_endpoint" during deserialization.
     */
    @JsonProperty(value = "authorization_endpoint")
    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    @JsonProperty(value = "token_endpoint")
    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    @JsonProperty(value = "issuer")
    public String getIssuerUrl() {
        return issuerUrl;
    }

    public void setIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
    }

    @JsonProperty(value = "jwks_uri")
    public String getJwksUrl() {
        return jwksUrl;
    }

    public void setJwksUrl(String jwksUrl) {
        this.jwksUrl = jwksUrl;
    }

    @JsonProperty(value = "userinfo_endpoint")
    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public void setUserInfoUrl(String userInfoUrl) {
        this.userInfoUrl = userInfoUrl;
    }

    @JsonProperty(value = "scopes_supported")
    public List<String> getScopesSupported() {
        return scopesSupported;
    }

    public void setScopesSupported(List<String> scopesSupported) {
        this.scopesSupported = scopesSupported;
    }

    /**
     * Changes this object rather than building a new one; any holder of the reference, including a
     * cached copy held in memory, sees the change.
     */
    public OidcConfiguration withAuthorizationUrl(String authorizationUrl) {
        this.setAuthorizationUrl(authorizationUrl);
        return this;
    }

    public OidcConfiguration withTokenUrl(String tokenUrl) {
        this.setTokenUrl(tokenUrl);
        return this;
    }

    public OidcConfiguration withIssuerUrl(String issuerUrl) {
        this.setIssuerUrl(issuerUrl);
        return this;
    }

    public OidcConfiguration withJwksUrl(String jwksUrl) {
        this.setJwksUrl(jwksUrl);
        return this;
    }

    public OidcConfiguration withUserInfoUrl(String userInfoUrl) {
        this.setUserInfoUrl(userInfoUrl);
        return this;
    }

    public OidcConfiguration withScopesSupported(List<String> scopesSupported) {
        this.setScopesSupported(scopesSupported);
        return this;
    }
}
