/*
 * Summarizes one identity provider for list responses, with its id, name, type and only the UUIDs
 * of its directories, where the full media holds DirectoryTO entries that also carry a name. Every
 * property is marked READ_ONLY in the schema, but that affects only the OpenAPI document, because
 * public setters remain. BrokerIdentityProviderList uses this type as the element type of its
 * listing.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

@Schema(description = "Represents a summary of an IdentityProvider")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrokerShortIdentityProviderMedia extends AbstractMediaType {

    private UUID idpId;
    private String idpName;
    private String idpType;
    private List<UUID> directoryIds;

    @JsonProperty("id")
    @Schema(description = "The unique identifier of the identity provider",
            example = "012a190a-e409-4f39-b61f-22f04fbdeedb",
            accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getIdpId() {
        return this.idpId;
    }

    public void setIdpId(UUID idpId) {
        this.idpId = idpId;
    }

    @JsonProperty("idp_name")
    @Schema(description = "The name of the identity provider",
            example = "example_idp_name",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getIdpName() {
        return this.idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    /**
     * implementation points the schema at BrokerIdentityProviderMedia.IdpType for documentation,
     * but the value is a plain String with no constraint in this class, so any text is accepted.
     */
    @JsonProperty("idp_type")
    @Schema(description = "The protocol type to be used for the external identity provider",
            accessMode = Schema.AccessMode.READ_ONLY,
            implementation = BrokerIdentityProviderMedia.IdpType.class,
            example = "OIDC")
    public String getIdpType() {
        return this.idpType;
    }

    public void setIdpType(String idpType) {
        this.idpType = idpType;
    }

    /**
     * Holds bare directory UUIDs rather than DirectoryTO objects, so directory names are not part
     * of this summary.
     */
    @JsonProperty("directory_ids")
    @Schema(description = "The list of directory ids associated with this identity provider",
            example = "[\"75bfbd1c-a5d4-4c68-8686-0c18aa95bdf1\", \"31241929-38ca-4104-8dee-266b25adae85\"]",
            accessMode = Schema.AccessMode.READ_ONLY)
    public List<UUID> getDirectoryIds() {
        return this.directoryIds;
    }
    public void setDirectoryIds(List<UUID> directoryIds) {
        this.directoryIds = directoryIds;
    }

    /**
     * Delegates to AbstractMediaType, so none of the four fields above are compared by code in
     * this class.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
