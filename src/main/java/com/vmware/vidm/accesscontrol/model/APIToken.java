/*
 * Plain mutable holder for the attributes of one API token as the API exposes them: identifiers,
 * the token value with its suffix, a display name and description, two lifetimes, creation, expiry
 * and last-access times, datastore type and subtype, a status, a use limit and the principal.
 * Every field starts null and each setter stores its argument as given, with no validation. Any
 * agreement between fields, for example between createdDate, apiTokenTtl and expirationDate, must
 * be ensured by whoever fills the object.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.token.datastore.model.TokenSubType;

import java.time.LocalDateTime;

/**
 * API model class for API Token
 */
public class APIToken {
    private String                     id;
    /**
     * Holds the token value itself, alongside tokenSuffix; nothing in this class derives one from
     * the other.
     */
    private String                     token;
    private String                     tokenSuffix;
    private String                     tokenDisplayName;
    /**
     * Both lifetimes are boxed Longs, so null means not set; this class does not fix their unit.
     */
    private Long                       apiTokenTtl;
    private Long                       accessTokenTtl;
    /**
     * These are LocalDateTime values with no zone or offset, so writers and readers must agree on
     * the zone they are expressed in.
     */
    private LocalDateTime              expirationDate;
    private LocalDateTime              createdDate;
    private LocalDateTime              lastAccessTime;
    /**
     * Written fully qualified; this is the datastore TokenType, from the same package as
     * TokenSubType.
     */
    private com.vmware.vidm.token.datastore.model.TokenType tokenType;
    private TokenSubType               tokenSubType;
    /**
     * Status is a free-form String rather than an enum, so any value, null included, is accepted.
     */
    private String                     tokenStatus;
    /**
     * Boxed, so null stays distinct from zero; no limit is enforced in this class.
     */
    private Integer                    maxCountOfUses;
    private String                     principal;
    private String                     tokenDescription;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSuffix() {
        return tokenSuffix;
    }

    public void setTokenSuffix(String tokenSuffix) {
        this.tokenSuffix = tokenSuffix;
    }

    public String getTokenDisplayName() {
        return tokenDisplayName;
    }

    public void setTokenDisplayName(String tokenDisplayName) {
        this.tokenDisplayName = tokenDisplayName;
    }

    public Long getApiTokenTtl() {
        return apiTokenTtl;
    }

    public void setApiTokenTtl(Long apiTokenTtl) {
        this.apiTokenTtl = apiTokenTtl;
    }

    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    public LocalDateTime getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(LocalDateTime lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public Long getAccessTokenTtl() {
        return accessTokenTtl;
    }

    public void setAccessTokenTtl(Long accessTokenTtl) {
        this.accessTokenTtl = accessTokenTtl;
    }

    public com.vmware.vidm.token.datastore.model.TokenType getTokenType() {
        return tokenType;
    }

    public void setTokenType(com.vmware.vidm.token.datastore.model.TokenType tokenType) {
        this.tokenType = tokenType;
    }

    public TokenSubType getTokenSubType() {
        return tokenSubType;
    }

    public void setTokenSubType(TokenSubType tokenSubType) {
        this.tokenSubType = tokenSubType;
    }

    public Integer getMaxCountOfUses() {
        return maxCountOfUses;
    }

    public void setMaxCountOfUses(Integer maxCountOfUses) {
        this.maxCountOfUses = maxCountOfUses;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getTokenDescription() {
        return tokenDescription;
    }

    public void setTokenDescription(String tokenDescription) {
        this.tokenDescription = tokenDescription;
    }
}
