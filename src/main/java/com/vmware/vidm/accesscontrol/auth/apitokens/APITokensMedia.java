/*
 * Represents one API token summary as a JSON body, with each field bound to a snake_case property
 * name through Jackson annotations and documented for the schema generator. Instances are plain
 * mutable beans filled by setters, and the property names repeat, as literals, the request and
 * response keys kept in the constants class. Equality and hashing cover the superclass state plus
 * all eighteen fields, so two summaries are equal only when every value, including null ones,
 * matches.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * Schema description for the generated API documentation; MEDIA_TYPE_NAME names the type string
 * for this body.
 */
@Schema(description = "Base media class for API Tokens.")
public class APITokensMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.base.summary+json";

    /**
     * JSON names here are written as literals matching the constants in APITokensConstants, such
     * as token_suffix for API_TOKEN_SUFFIX, so a rename must be made in both places to keep them
     * in step.
     */
    @JsonProperty("id")
    private String id;
    @JsonProperty("client_display_name")
    private String clientDisplayName;
    @JsonProperty("client_id")
    private String clientId;
    @JsonProperty("client_type")
    private String clientType;
    @JsonProperty("token_display_name")
    private String tokenDisplayName;
    @JsonProperty("token_type")
    private String tokenType;
    @JsonProperty("token_sub_type")
    private String tokenSubType;
    @JsonProperty("token_suffix")
    private String tokenSuffix;
    /**
     * Boxed Long, so an absent TTL stays null rather than reading as 0 the way a primitive would.
     */
    @JsonProperty("api_token_ttl")
    private Long apiTokenTtl;
    @JsonProperty("access_token_ttl")
    private Long accessTokenTtl;
    @JsonProperty("acct")
    private String acct;
    /**
     * Boxed Boolean with three states: true, false or null when the status is not set.
     */
    @JsonProperty("user_status")
    private Boolean userStatus;
    /**
     * LocalDateTime carries no zone or offset, so the four date fields give wall-clock values only
     * and their JSON text depends on how the mapper formats that type.
     */
    @JsonProperty("expiration_date")
    private LocalDateTime expirationDate;
    @JsonProperty("last_access_time")
    private LocalDateTime lastAccessTime;
    @JsonProperty("created_date")
    private LocalDateTime createdDate;
    @JsonProperty("modified_date")
    private LocalDateTime modifiedDate;
    @JsonProperty("token_status")
    private String tokenStatus;
    @JsonProperty("token_description")
    private String tokenDescription;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientDisplayName() {
        return clientDisplayName;
    }

    public void setClientDisplayName(String clientDisplayName) {
        this.clientDisplayName = clientDisplayName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getTokenDisplayName() {
        return tokenDisplayName;
    }

    public void setTokenDisplayName(String tokenDisplayName) {
        this.tokenDisplayName = tokenDisplayName;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getTokenSubType() {
        return tokenSubType;
    }

    public void setTokenSubType(String tokenSubType) {
        this.tokenSubType = tokenSubType;
    }

    public String getTokenSuffix() {
        return tokenSuffix;
    }

    public void setTokenSuffix(String tokenSuffix) {
        this.tokenSuffix = tokenSuffix;
    }

    public Long getApiTokenTtl() {
        return apiTokenTtl;
    }

    public void setApiTokenTtl(Long apiTokenTtl) {
        this.apiTokenTtl = apiTokenTtl;
    }

    public Long getAccessTokenTtl() {
        return accessTokenTtl;
    }

    public void setAccessTokenTtl(Long accessTokenTtl) {
        this.accessTokenTtl = accessTokenTtl;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public Boolean getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(Boolean userStatus) {
        this.userStatus = userStatus;
    }

    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    public LocalDateTime getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(LocalDateTime lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    public LocalDateTime getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public String getTokenDescription() {
        return tokenDescription;
    }

    public void setTokenDescription(String tokenDescription) {
        this.tokenDescription = tokenDescription;
    }

    /**
     * Compares exact runtime classes, so a subclass instance never equals this class; a null
     * argument returns false before any field is read.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        // The superclass check runs before the field comparisons, so differing superclass state
        // returns false early.
        if (!super.equals(o)) return false;
        APITokensMedia that = (APITokensMedia) o;
        // Objects.equals treats two nulls as equal, so summaries with the same fields left unset
        // still compare equal.
        return Objects.equals(id, that.id) &&
                Objects.equals(clientDisplayName, that.clientDisplayName) &&
                Objects.equals(clientId, that.clientId) &&
                Objects.equals(clientType, that.clientType) &&
                Objects.equals(tokenDisplayName, that.tokenDisplayName) &&
                Objects.equals(tokenType, that.tokenType) &&
                Objects.equals(tokenSubType, that.tokenSubType) &&
                Objects.equals(tokenSuffix, that.tokenSuffix) &&
                Objects.equals(apiTokenTtl, that.apiTokenTtl) &&
                Objects.equals(accessTokenTtl, that.accessTokenTtl) &&
                Objects.equals(acct, that.acct) &&
                Objects.equals(userStatus, that.userStatus) &&
                Objects.equals(expirationDate, that.expirationDate) &&
                Objects.equals(lastAccessTime, that.lastAccessTime) &&
                Objects.equals(createdDate, that.createdDate) &&
                Objects.equals(modifiedDate, that.modifiedDate) &&
                Objects.equals(tokenStatus, that.tokenStatus) &&
                Objects.equals(tokenDescription, that.tokenDescription);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash and the same eighteen fields equals compares, keeping equal
        // objects on equal hashes; Objects.hash boxes them into a new array on every call.
        return Objects.hash(super.hashCode(), id, clientDisplayName, clientId, clientType, tokenDisplayName, tokenType, tokenSubType,
                tokenSuffix, apiTokenTtl, accessTokenTtl, acct, userStatus, expirationDate, lastAccessTime, createdDate,
                modifiedDate, tokenStatus, tokenDescription);
    }

}
