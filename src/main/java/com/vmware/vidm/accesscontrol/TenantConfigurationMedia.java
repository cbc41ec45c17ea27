/*
 * Holds the tenant-wide settings sections (signing key rotation, JIT user deactivation, token
 * retention, the all-users group and maximum token lifetime) plus metadata entries and a display
 * name, for JSON exchange under MEDIA_TYPE_NAME. Each section is its own transfer object, set
 * through plain setters or the chaining with methods, and named in JSON by the snake_case
 * @JsonProperty on its getter. With NON_NULL inclusion, a section left null is omitted from the
 * output rather than written as null, so a body carries only the sections that were set. Equality
 * and hashing cover the five sections and the metadata array but not the display name.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.Objects;

/**
 * Tenant Configuration Media Type.
 */
@Schema(name = "TenantConfigurationMedia", description = "Represents Identity Broker Global Configurations.")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TenantConfigurationMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME = "application/vnd" +
                                                 ".vmware.horizon.manager.vidb.configuration+json";

    private SigningKeyRotationTo signingKeyRotation;

    @Valid
    private DeactivateJitUserTo deactivateJitUser;

    private TokenRetentionTo tokenRetention;

    private AllUsersGroupTo allUsersGroup;

    private MaxTokenTtlTo maxTokenTtl;

    /**
     * Kept as an array, so equality compares it element by element through deepEquals, and hashing
     * uses Arrays.hashCode, rather than going by reference.
     */
    private ClientMetadataTO[] metadata;

    /**
     * Serialized as vidb_display_name. It has no with method and is ignored by equals and
     * hashCode, so two media that differ only here compare equal.
     */
    private String displayName;

    @JsonProperty("signing_key_rotation")
    @Schema(description = "Signing Key Rotation configuration parameters.", accessMode = Schema.AccessMode.READ_ONLY)
    public SigningKeyRotationTo getSigningKeyRotation() {
        return signingKeyRotation;
    }

    public void setSigningKeyRotation(SigningKeyRotationTo signingKeyRotation) {
        this.signingKeyRotation = signingKeyRotation;
    }

    @JsonProperty("deactivate_jit_user")
    @Schema(description = "Deactivate inactive JIT users configuration parameters.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public DeactivateJitUserTo getDeactivateJitUser() {
        return deactivateJitUser;
    }

    public void setDeactivateJitUser(DeactivateJitUserTo deactivateJitUser) {
        this.deactivateJitUser = deactivateJitUser;
    }

    @JsonProperty("token_retention")
    @Schema(description = "Token retention configuration parameters.", accessMode = Schema.AccessMode.READ_ONLY)
    public TokenRetentionTo getTokenRetention() {
        return tokenRetention;
    }

    public void setTokenRetention(TokenRetentionTo tokenRetention) {
        this.tokenRetention = tokenRetention;
    }

    @JsonProperty("all_users_group")
    @Schema(description = "Enable or disable Identity Broker All_USERS group.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public AllUsersGroupTo getAllUsersGroup() {
        return allUsersGroup;
    }

    public void setAllUsersGroup(AllUsersGroupTo allUsersGroup) {
        this.allUsersGroup = allUsersGroup;
    }

    @JsonProperty("max_token_ttl")
    @Schema(description = "Token maximum time-to-live configuration parameters.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public MaxTokenTtlTo getMaxTokenTtl() {
        return maxTokenTtl;
    }

    public void setMaxTokenTtl(MaxTokenTtlTo maxTokenTtl) {
        this.maxTokenTtl = maxTokenTtl;
    }

    /**
     * Get metadata media for the tenant.
     * @return metadata media
     */
    @JsonProperty("metadata")
    @Schema(description = "Metadata of which is a collection of key/value pairs")
    public ClientMetadataTO[] getMetadata() {
        return metadata;
    }

    public void setMetadata(final ClientMetadataTO[] metadata) {
        this.metadata = metadata;
    }

    /**
     * Get display name for the instance.
     * @return display name
     */
    @JsonProperty("vidb_display_name")
    @Schema(description = "Display name for the instance")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Each with method sets one section and returns this, so a response can be built in one
     * chained expression; metadata and display name have only setters.
     */
    public TenantConfigurationMedia withSigningKeyRotation(
            SigningKeyRotationTo signingKeyRotation) {
        setSigningKeyRotation(signingKeyRotation);
        return this;
    }

    public TenantConfigurationMedia withTokenRetention(
            TokenRetentionTo tokenRetention) {
        setTokenRetention(tokenRetention);
        return this;
    }

    public TenantConfigurationMedia withAllUsersGroup(
            AllUsersGroupTo allUsersGroup) {
        setAllUsersGroup(allUsersGroup);
        return this;
    }

    public TenantConfigurationMedia withDeactivateJitUser(
            DeactivateJitUserTo deactivateJitUser) {
        setDeactivateJitUser(deactivateJitUser);
        return this;
    }

    public TenantConfigurationMedia withMaxTokenTtl(MaxTokenTtlTo max) {
        setMaxTokenTtl(max);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact runtime class, so a subclass instance never equals a
        // TenantConfigurationMedia. AbstractMediaType then compares its own state before the
        // sections are checked.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        TenantConfigurationMedia that = (TenantConfigurationMedia) o;
        return Objects.equals(signingKeyRotation, that.signingKeyRotation)
               && Objects.equals(deactivateJitUser, that.deactivateJitUser)
               && Objects.equals(tokenRetention, that.tokenRetention)
               && Objects.equals(allUsersGroup, that.allUsersGroup)
               && Objects.equals(maxTokenTtl, that.maxTokenTtl)
               && Objects.deepEquals(metadata, that.metadata);
    }

    @Override
    public int hashCode() {
        // Mixes in Arrays.hashCode of metadata instead of the array itself, so arrays that are
        // equal under deepEquals give the same hash; a null array hashes as 0.
        return Objects.hash(super.hashCode(),
                            signingKeyRotation,
                            deactivateJitUser,
                            tokenRetention,
                            allUsersGroup,
                            maxTokenTtl,
                            Arrays.hashCode(metadata));
    }
}
