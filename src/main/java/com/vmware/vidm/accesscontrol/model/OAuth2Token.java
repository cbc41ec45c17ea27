/*
 * Mutable holder for the parts of an issued OAuth2 token: the access token and its type, expiry,
 * refresh token and its expiry, scope, ID token and issued token type, plus several bookkeeping
 * values marked JsonIgnore. Most fields have a getter and a setter, and most also have a with
 * method that sets the same field and returns this, so a token can be filled in one chained
 * expression. Nothing ties fields together, so expiration is never kept in step with expiresIn,
 * nor scope with scopeSet; a caller that changes one must change the other itself.
 */
package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.token.TokenInfoMedia;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

public class OAuth2Token {

    private String  accessToken;

    /**
     * Defaults to Bearer, so a token built without withTokenType or setTokenType still reports
     * that type; setting null replaces the default with null.
     */
    private String  tokenType = "Bearer";

    private Date    expiration;

    /**
     * Held as a primitive, so it reads as 0 until set and the Long getter never returns null;
     * passing null to setExpiresIn or withExpiresIn throws NullPointerException when the value is
     * unboxed.
     */
    private long    expiresIn;

    private String  refreshToken;
    private Date    refreshTokenExpiration;
    /**
     * Stored as a primitive like expiresIn: 0 until set, and a null Long argument throws on
     * unboxing.
     */
    private long    refreshTokenExpiresIn;

    private String  scope;

    /**
     * Kept apart from the scope string; the with and set methods store the given set itself, not a
     * copy.
     */
    private Set<String> scopeSet;

    private String  idToken;

    /**
     * The getter and setter share this property name, so Jackson leaves parentTokenId out of both
     * serialization and deserialization.
     */
    @JsonIgnore
    private String parentTokenId;

    /**
     * There is no setter; only withRefreshTokenId writes this, and the getter wraps it with
     * Optional.ofNullable so callers see empty instead of null.
     */
    @JsonIgnore
    private String refreshTokenId;

    /**
     * Starts as Optional.empty(), so getRefreshTokenInfoMedia returns empty rather than null until
     * a value is set.
     */
    @JsonIgnore
    private Optional<TokenInfoMedia> refreshTokenInfoMediaOptional = Optional.empty();

    @JsonIgnore
    private TokenInfoMedia accessTokenInfoMedia;

    private String issuedTokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Date getRefreshTokenExpiration() {
        return refreshTokenExpiration;
    }

    public void setRefreshTokenExpiration(Date refreshTokenExpiration) {
        this.refreshTokenExpiration = refreshTokenExpiration;
    }

    public Long getRefreshTokenExpiresIn() {
        return refreshTokenExpiresIn;
    }

    public void setRefreshTokenExpiresIn(Long refreshTokenExpiresIn) {
        this.refreshTokenExpiresIn = refreshTokenExpiresIn;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Set<String> getScopeSet() {
        return scopeSet;
    }

    public void setScopeSet(Set<String> scopeSet) { this.scopeSet = scopeSet; }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public Optional<String> getRefreshTokenId() {
        return Optional.ofNullable(refreshTokenId);
    }

    public Optional<TokenInfoMedia> getRefreshTokenInfoMedia() {
        return refreshTokenInfoMediaOptional;
    }

    /**
     * Stores the Optional as passed; unlike withRefreshTokenInfoMedia it does not wrap, so passing
     * null makes getRefreshTokenInfoMedia return null.
     */
    public void setRefreshTokenInfoMediaOptional(Optional<TokenInfoMedia> refreshTokenInfoMediaOptional) {
        this.refreshTokenInfoMediaOptional = refreshTokenInfoMediaOptional;
    }

    public TokenInfoMedia getAccessTokenInfoMedia() {
        return accessTokenInfoMedia;
    }

    public void setAccessTokenInfoMedia(TokenInfoMedia accessTokenInfoMedia) {
        this.accessTokenInfoMedia = accessTokenInfoMedia;
    }

    public String getParentTokenId() { return parentTokenId; }

    public void setParentTokenId(String parentTokenId) { this.parentTokenId = parentTokenId; }

    /**
     * Each with method writes the same field as its setter and returns this same instance, not a
     * copy, so every call in a chain changes one object.
     */
    public OAuth2Token withAccessToken(final String accessToken) {
        this.accessToken =  accessToken;
        return this;
    }

    public OAuth2Token withTokenType(final String tokenType) {
        this.tokenType = tokenType;
        return this;
    }

    public OAuth2Token withExpiration(final Date expiration) {
        this.expiration = expiration;
        return this;
    }

    public OAuth2Token withExpiresIn(final Long expiresIn) {
        this.expiresIn = expiresIn;
        return this;
    }

    public OAuth2Token withRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public OAuth2Token withRefreshTokenExpiration(final Date refreshTokenExpiration) {
        this.refreshTokenExpiration = refreshTokenExpiration;
        return this;
    }

    public OAuth2Token withRefreshTokenExpiresIn(final Long refreshTokenExpiresIn) {
        this.refreshTokenExpiresIn = refreshTokenExpiresIn;
        return this;
    }

    public OAuth2Token withScope(final String scope) {
        this.scope = scope;
        return this;
    }

    public OAuth2Token withScopeSet(final Set<String> scopeSet) {
        this.scopeSet = scopeSet;
        return this;
    }

    public OAuth2Token withIdToken(final String idToken) {
        this.idToken = idToken;
        return this;
    }

    /**
     * Wraps the argument with Optional.ofNullable, so a null media leaves the holder empty rather
     * than null.
     */
    public OAuth2Token withRefreshTokenInfoMedia(final TokenInfoMedia tokenInfoMedia) {
        this.refreshTokenInfoMediaOptional = Optional.ofNullable(tokenInfoMedia);
        return this;
    }

    public OAuth2Token withAccessTokenInfoMedia(final TokenInfoMedia tokenInfoMedia) {
        this.accessTokenInfoMedia = tokenInfoMedia;
        return this;
    }

    public OAuth2Token withParentTokenId(final String pid) {
        this.parentTokenId = pid;
        return this;
    }
    public OAuth2Token withRefreshTokenId(final String refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
        return this;
    }

    public String getIssuedTokenType() {
        return issuedTokenType;
    }

    public void setIssuedTokenType(String issuedTokenType) {
        this.issuedTokenType = issuedTokenType;
    }
}
