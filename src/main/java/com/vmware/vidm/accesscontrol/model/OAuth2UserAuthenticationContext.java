/*
 * Carries what is known about an authenticated user while a token is issued: authorization code
 * and token claims, refresh token values, group names and ids, a SCIM user, API token values,
 * token subtype and access token lifetime. It is filled by chaining with methods, each of which
 * sets one field and returns this instance; set methods do the same without returning it. The
 * tokenContext map and both group lists start empty and non-null, and the with and set methods
 * replace them with the given object rather than adding to it.
 */
package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.token.datastore.model.TokenSubType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Jackson skips JSON properties that have no matching member here instead of failing the whole
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2UserAuthenticationContext {
    // Authorization code parameters
    private String authorizationCode;
    private TokenClaims userTokenClaims;
    private String acrValues;
    /**
     * False until withIsShadowUser or setShadowUser changes it.
     */
    private boolean isShadowUser = false;
    /**
     * refreshTokenId, refreshToken and refreshTokenExpiry have getters and with methods but no
     * setters, so they change only through the with methods.
     */
    private String refreshTokenId;

    // Refresh token parameters
    private String refreshToken;
    /**
     * Primitive long, so getRefreshTokenExpiry returns 0 when no expiry was set.
     */
    private long refreshTokenExpiry;
    // Additional information to populate the generated access token
    private Map<String, Object> tokenContext = new HashMap<>();
    /**
     * Initialised empty so getGroupNames and getGroupIds return a usable list by default;
     * withGroupNames and withGroupIds go through the setters and swap in the caller's list, so
     * passing null makes the getter return null.
     */
    private List<String> groupNames  =new ArrayList<>();
    private List<String> groupIds = new ArrayList<>();
    private ScimUser scimUser;
    // apiToken parameters
    private String apiTokenSuffix;
    private String apiTokenId;

    private TokenSubType tokenSubType;
    /**
     * Primitive, so it is 0 when withAccessTokenTTL was never called; code reading it cannot tell
     * an unset value from an explicit 0.
     */
    private long accessTokenTTL;

    public OAuth2UserAuthenticationContext withAuthorizationCode(final String authorizationCode) {
        this.authorizationCode = authorizationCode;
        return this;
    }

    public OAuth2UserAuthenticationContext withTokenClaims(final TokenClaims userTokenClaims) {
        this.userTokenClaims = userTokenClaims;
        return this;
    }

    public OAuth2UserAuthenticationContext withAcrValues(final String acrValues) {
        this.acrValues = acrValues;
        return this;
    }

    public OAuth2UserAuthenticationContext withIsShadowUser(final boolean isShadowUser) {
        this.isShadowUser = isShadowUser;
        return this;
    }

    public OAuth2UserAuthenticationContext withRefreshTokenId(final String refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
        return this;
    }

    public OAuth2UserAuthenticationContext withRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public OAuth2UserAuthenticationContext withRefreshTokenExpiry(final long refreshTokenExpiry) {
        this.refreshTokenExpiry = refreshTokenExpiry;
        return this;
    }

    /**
     * Replaces the default empty map with the caller's map as is, so later changes to that map
     * show through getTokenContext, and null leaves the context null.
     */
    public OAuth2UserAuthenticationContext withTokenContext(final Map<String, Object> tokenContext) {
        this.tokenContext = tokenContext;
        return this;
    }

    public OAuth2UserAuthenticationContext withGroupNames(List<String> groupNames) {
        this.setGroupNames(groupNames);
        return this;
    }

    public OAuth2UserAuthenticationContext withGroupIds(List<String> groupIds) {
        this.setGroupIds(groupIds);
        return this;
    }

    public OAuth2UserAuthenticationContext withScimUser(ScimUser scimUser) {
        this.setScimUser(scimUser);
        return this;
    }

    public OAuth2UserAuthenticationContext withAPITokenId(final String apiTokenId) {
        this.apiTokenId = apiTokenId;
        return this;
    }

    public OAuth2UserAuthenticationContext withAPITokenSuffix(final String apiTokenSuffix) {
        this.apiTokenSuffix = apiTokenSuffix;
        return this;
    }

    public OAuth2UserAuthenticationContext withTokenSubType(final TokenSubType tokenSubType) {
        this.tokenSubType = tokenSubType;
        return this;
    }

    public OAuth2UserAuthenticationContext withAccessTokenTTL(final long accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
        return this;
    }

    public void setAcrValues(String acrValues) {
        this.acrValues = acrValues;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public TokenClaims getUserTokenClaims() {
        return userTokenClaims;
    }

    public void setUserTokenClaims(TokenClaims userTokenClaims) {
        this.userTokenClaims = userTokenClaims;
    }

    public String getAcrValues() {
        return acrValues;
    }

    public String getRefreshTokenId() {
        return refreshTokenId;
    }

    public String getRefreshToken() { return refreshToken; }

    public long getRefreshTokenExpiry() { return refreshTokenExpiry; }

    /**
     * The getter name makes the bean property shadowUser, which setShadowUser shares, so this
     * JsonIgnore keeps the flag out of JSON in both directions.
     */
    @JsonIgnore
    public boolean isShadowUser() {
        return isShadowUser;
    }

    public void setShadowUser(boolean shadowUser) {
        isShadowUser = shadowUser;
    }

    public Map<String, Object> getTokenContext() {
        return tokenContext;
    }

    public void setTokenContext(Map<String, Object> tokenContext) {
        this.tokenContext = tokenContext;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(final List<String> groupNames) {
        this.groupNames = groupNames;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(final List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public ScimUser getScimUser() { return scimUser; }

    public void setScimUser(final ScimUser scimUser) { this.scimUser = scimUser; }

    public String getApiTokenSuffix() {
        return apiTokenSuffix;
    }

    public void setApiTokenSuffix(final String apiTokenSuffix) {
        this.apiTokenSuffix = apiTokenSuffix;
    }

    public String getApiTokenId() {
        return apiTokenId;
    }

    public void setApiTokenId(String apiTokenId) {
        this.apiTokenId = apiTokenId;
    }

    public TokenSubType getTokenSubType() {
        return tokenSubType;
    }

    public void setTokenSubType(TokenSubType tokenSubType) {
        this.tokenSubType = tokenSubType;
    }

    public long getAccessTokenTTL() {
        return accessTokenTTL;
    }

    public void setAccessTokenTTL(long accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
    }
}
