/*
 * Describes one emergency client access token for JSON: its ID, lifetime, creation and expiry
 * times, status, and the owning client's ID, UUID, display name and description. Each property has
 * a plain getter and setter, with JsonProperty giving the snake_case key. equals and hashCode
 * compare the superclass state and all nine fields.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "EmergencyClientToken", description = "Represents an emergency client access token summary")
public class BrokerEmergencyClientTokenMedia
        extends AbstractMediaType {

    private String tokenId;
    /**
     * Lifetime in minutes according to the schema; boxed, so null means it was not set.
     */
    private Integer accessTokenTtl;
    /**
     * LocalDateTime carries no zone or offset, so both dates read correctly only in the zone the
     * producer used.
     */
    private LocalDateTime expirationDate;
    private LocalDateTime createdDate;
    /**
     * The schema lists ACTIVE and EXPIRED, but the field is a free string and nothing here checks
     * its value.
     */
    private String tokenStatus;
    /**
     * clientId holds the readable client identifier, as in the example "emergency client 1", while
     * clientUuid holds the UUID. The two are separate fields, and equals compares both.
     */
    private String clientId;
    private String clientUuid;
    private String clientDisplayName;
    private String clientDescription;

    @JsonProperty("token_id")
    @Schema(description = "Unique ID of the emergency client access token", example = "99c8e285-f413-4cbc-ad07-32a63683f4f5")
    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    @JsonProperty("client_uuid")
    @Schema(description = "Unique UUID of the emergency client", example = "e0bb6c88-2c3b-4f4f-87c9-5ecb7be9a7f9")
    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    @JsonProperty("access_token_ttl")
    @Schema(description = "Access token time-to-live in minutes", example = "30")
    public Integer getAccessTokenTtl() {
        return accessTokenTtl;
    }

    public void setAccessTokenTtl(Integer accessTokenTtl) {
        this.accessTokenTtl = accessTokenTtl;
    }

    @JsonProperty("expiration_date")
    @Schema(description = "Expiration date of the token in ISO format", example = "2025-03-28T18:11:11.282Z")
    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    @JsonProperty("created_date")
    @Schema(description = "Token creation date", example = "2025-03-28T18:11:11.282Z")
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @JsonProperty("token_status")
    @Schema(description = "Current status of the token", example = "ACTIVE", allowableValues = {"ACTIVE", "EXPIRED"})
    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    @JsonProperty("client_id")
    @Schema(description = "Client ID that owns the token", example = "emergency client 1")
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @JsonProperty("client_display_name")
    @Schema(description = "Display name of the client", example = "emergency client 1 display name")
    public String getClientDisplayName() {
        return clientDisplayName;
    }

    public void setClientDisplayName(String clientDisplayName) {
        this.clientDisplayName = clientDisplayName;
    }

    /**
     * NON_NULL drops client_description from the output when it is null; the other properties have
     * no such rule in this class.
     */
    @JsonProperty("client_description")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(description = "Optional description for the client", example = "emergency client 1 description")
    public String getClientDescription() {
        return clientDescription;
    }

    public void setClientDescription(String clientDescription) {
        this.clientDescription = clientDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Runtime class comparison keeps subclass instances unequal to this class, so equals stays
        // symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        BrokerEmergencyClientTokenMedia that = (BrokerEmergencyClientTokenMedia) o;

        // Superclass equality is checked first, then every field with null-safe equals; a field
        // added later must also be appended to hashCode.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(tokenId, that.tokenId)
                .append(accessTokenTtl, that.accessTokenTtl)
                .append(expirationDate, that.expirationDate)
                .append(createdDate, that.createdDate)
                .append(tokenStatus, that.tokenStatus)
                .append(clientId, that.clientId)
                .append(clientDisplayName, that.clientDisplayName)
                .append(clientDescription, that.clientDescription)
                .append(clientUuid, that.clientUuid)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the superclass hash and the same nine fields as equals, so equal tokens
        // always hash alike.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(tokenId)
                .append(accessTokenTtl)
                .append(expirationDate)
                .append(createdDate)
                .append(tokenStatus)
                .append(clientId)
                .append(clientDisplayName)
                .append(clientDescription)
                .append(clientUuid)
                .toHashCode();
    }
}
