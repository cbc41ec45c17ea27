/*
 * Carries a read-only summary of one OAuth 2.0 client as a mutable bean that Jackson serializes
 * through its annotated getters, using snake_case names such as client_uuid and client_id. Fields
 * are filled one at a time through the setters and read back through the getters, and no check
 * ties any field to another. Equality and hashing cover all eight fields plus the inherited
 * media-type state. toString covers only the eight fields, and the scope array is compared, hashed
 * and printed by content.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

@Schema(name = "BrokerOAuth2ClientSummary", description = "Represents a summary of an " + "OAuth 2.0" + " client")
public class BrokerOAuth2ClientSummaryMedia extends AbstractMediaType {

    private UUID clientUUID;
    private String clientId;
    /**
     * Holds the very array passed to setScope, so later changes a caller makes to that array show
     * up here and in equals and hashCode.
     */
    private String[] scope;
    private String displayName;
    private String description;
    private LocalDateTime createdDate;
    private LocalDateTime modifiedDate;
    private String clientType;

    public BrokerOAuth2ClientSummaryMedia() {
    }

    @JsonProperty("client_uuid")
    @Schema(description = "An unique identifier of the OAuth 2.0 client", example = "d53b5824-78ff-4897-b08a-46c8d23b5d0e")
    public UUID getClientUUID() {
        return clientUUID;
    }

    public void setClientUUID(final UUID clientUUID) {
        this.clientUUID = clientUUID;
    }

    @JsonProperty("client_id")
    @Schema(description = "The client identifier of " + "the OAuth 2.0 client", example = "oauth_clientid",
        accessMode=Schema.AccessMode.READ_ONLY)
    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    /**
     * This getter carries no JsonProperty, so Jackson names the property scope from the getter
     * name and writes it as a JSON array of strings.
     */
    @Schema(description = "Array of access request scopes that are allowed by this OAuth 2.0 Client.", example = "[\"admin\", \"openid\", \"profile\", \"email\"]",
        accessMode=Schema.AccessMode.READ_ONLY)
    public String[] getScope() {
        return scope;
    }

    public void setScope(final String[] scope) {
        this.scope = scope;
    }

    /**
     * NON_NULL leaves display_name out of the output while it is null; description and client_type
     * use the same rule.
     */
    @JsonProperty("display_name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(description = "Display name of the OAuth 2.0 client",  example = "VM Activity Monitor")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @JsonProperty("description")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(description = "A human-readable description of the OAuth 2.0 client. This field is optional and may be used to provide context or purpose for the client instance.",  example = "Service account for nightly sync job")
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @JsonProperty("created_date")
    @Schema(description = "The creation date OAuth 2.0 client.", example = "Service account for nightly sync job")
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(final LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @JsonProperty("modified_date")
    @Schema(description = "The modified date of the OAuth 2.0 client.", example = "Service account for nightly sync job")
    public LocalDateTime getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(final LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @JsonProperty("client_type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(description = "Client types of each oauth2 client.", example = "API_CLIENT")
    public String getClientType() {
        return clientType;
    }

    public void setClientType(final String clientType) {
        this.clientType = clientType;
    }

    @Override
    public String toString() {
        // Arrays.toString makes the scope contents print, for example [admin, openid], instead of
        // an array identity; the inherited state is not part of the text.
        return "BrokerOAuth2ClientSummaryMedia{" +
            "clientUUID=" + clientUUID +
            ", clientId='" + clientId + '\'' +
            ", scope=" + Arrays.toString(scope) +
            ", displayName='" + displayName + '\'' +
            ", description='" + description + '\'' +
            ", createdDate=" + createdDate +
            ", modifiedDate=" + modifiedDate +
            ", clientType='" + clientType + '\'' +
            '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // summary, even with equal fields.
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited media-type state is checked first, and a mismatch there ends the
        // comparison before any field is read.
        if (!super.equals(o)) return false;
        BrokerOAuth2ClientSummaryMedia that = (BrokerOAuth2ClientSummaryMedia) o;
        // With Arrays.equals, two distinct scope arrays holding the same strings in the same order
        // count as equal, and two null arrays are also equal.
        return Objects.equals(clientUUID, that.clientUUID) &&
            Objects.equals(clientId, that.clientId) &&
            Arrays.equals(scope, that.scope) &&
            Objects.equals(displayName, that.displayName) &&
            Objects.equals(description, that.description) &&
            Objects.equals(createdDate, that.createdDate) &&
            Objects.equals(modifiedDate, that.modifiedDate) &&
            Objects.equals(clientType, that.clientType);
    }

    @Override
    public int hashCode() {
        // Objects.hash would hash the scope array by identity, so scope is left out here and mixed
        // in on the next step instead.
        int result = Objects.hash(super.hashCode(),
            clientUUID, clientId, displayName, description,
            createdDate, modifiedDate, clientType);
        // Arrays.hashCode hashes scope by content, matching the Arrays.equals check in equals, so
        // equal objects get equal hashes; a null scope contributes 0.
        result = 31 * result + Arrays.hashCode(scope);
        return result;
    }
}
