/*
 * Describes an identity provider: id, name, type, status, just-in-time provisioning settings,
 * associated directories, network ranges and auth methods, a legacy numeric id, provisioning type,
 * a free-form label and metadata. Instances are built empty or from the four-argument constructor,
 * then filled through setters. The list fields start as Collections.emptyList(), and the
 * directory, network and auth type setters turn null into an empty list, so callers can iterate
 * those without a null check. Equality and hashing come entirely from AbstractMediaType.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

@Schema(description = "Represents an IdentityProvider")
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdentityProviderMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = Constants.FEDERATION_SERVICE_MEDIA_TYPE_BASE_NAME
            + "identityprovider+json";

    private UUID idpId;
    private String idpName;
    private IdPTypeTO idpType;
    private boolean disabled;
    private boolean jitEnabled;
    private String jitDefaultDomain;
    private boolean jitDynamicUserAttrsEnabled;
    /**
     * The shared empty list is immutable, so calling add on a default value throws
     * UnsupportedOperationException; replace the list through the setter instead of mutating it.
     */
    private List<UUID> directoryList = Collections.emptyList();
    private List<UUID> orgNetworkList = Collections.emptyList();
    private List<IdPAuthTypeTO> authTypeList = Collections.emptyList();
    /**
     * Boxed so an unset id stays null; the schema says the service generates a unique integer when
     * it is missing at creation.
     */
    private Integer legacyIdpId;
    private ProvisionedTypeTO provisionedType;
    private String label;
    private List<IdpMetadataTO> metadata = Collections.emptyList();

    public IdentityProviderMedia() {
    }

    /**
     * Stores the auth type list as given; the remaining fields keep their defaults, with lists
     * empty and disabled and both JIT flags false.
     */
    public IdentityProviderMedia(final UUID idpId,
                                 final String idpName,
                                 final IdPTypeTO idpType,
                                 final List<IdPAuthTypeTO> authTypeList) {
        this.idpId = idpId;
        this.idpName = idpName;
        this.idpType = idpType;
        this.authTypeList = authTypeList;
    }

    @Schema(description = "Identity Provider UUID - uniquely identifies this IdentityProvider. "
            + "Blank for a new one.", accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getIdpId() {
        return idpId;
    }

    public void setIdpId(final UUID idpId) {
        this.idpId = idpId;
    }

    @Schema(description = "Identity Provider name. Must be unique for a tenant.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(final String idpName) {
        this.idpName = idpName;
    }

    @Schema(description = "Identity Provider type.", implementation = IdPTypeTO.class,
            requiredMode = Schema.RequiredMode.REQUIRED)
    public IdPTypeTO getIdpType() {
        return idpType;
    }

    public void setIdpType(final IdPTypeTO idpType) {
        this.idpType = idpType;
    }

    /**
     * The getter is named getDisabled rather than isDisabled, which bean-property tools still map
     * to a "disabled" property.
     */
    @Schema(description = "Identity Provider status.", defaultValue = "false")
    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Schema(description = "Determines whether just-in-time provisioning of users is enabled for this identity provider.", defaultValue = "false")
    public boolean isJitEnabled() {
        return jitEnabled;
    }

    public void setJitEnabled(boolean jitEnabled) {
        this.jitEnabled = jitEnabled;
    }

    @Schema(description = "Specifies a default domain for the just-in-time users and groups.")
    public String getJitDefaultDomain() {
        return jitDefaultDomain;
    }

    public void setJitDefaultDomain(String jitDefaultDomain) {
        this.jitDefaultDomain = jitDefaultDomain;
    }

    @Schema(description = "Determines whether just-in-time dynamic user attributes support is enabled for this identity provider.", defaultValue = "false")
    public boolean isJitDynamicUserAttrsEnabled() {
        return jitDynamicUserAttrsEnabled;
    }

    public void setJitDynamicUserAttrsEnabled(final boolean jitDynamicUserAttrsEnabled) {
        this.jitDynamicUserAttrsEnabled = jitDynamicUserAttrsEnabled;
    }

    @Schema(description = "The list of directories associated with this identity provider.")
    public List<UUID> getDirectoryList() {
        return directoryList;
    }

    public void setDirectoryList(final List<UUID> directoryList) {
        // orElseGet supplies the empty list only when the argument is null; a non-null list, even
        // an empty one, is stored as passed.
        this.directoryList = Optional.ofNullable(directoryList).orElseGet(Collections::emptyList);
    }

    @Schema(description = "The list of organization network ranges associated with this identity provider.")
    public List<UUID> getOrgNetworkList() {
        return orgNetworkList;
    }

    /**
     * Setter for org network collection. If null passed, then set it to empty list.
     */
    public void setOrgNetworkList(final List<UUID> orgNetworkList) {
        this.orgNetworkList = Optional.ofNullable(orgNetworkList).orElseGet(Collections::emptyList);
    }

    @Schema(description = "The list of third-party authentication methods associated with this identity provider.")
    public List<IdPAuthTypeTO> getAuthTypeList() {
        return authTypeList;
    }

    public void setAuthTypeList(final List<IdPAuthTypeTO> authTypeList) {
        this.authTypeList = Optional.ofNullable(authTypeList).orElseGet(Collections::emptyList);
    }

    @Schema(description = "Legacy Identity Provider ID - uniquely identifies this IdentityProvider. When not specified during IDP creation, service will generate a unique integer id.")
    public Integer getLegacyIdpId() {
        return legacyIdpId;
    }

    public void setLegacyIdpId(final Integer legacyIdpId) {
        this.legacyIdpId = legacyIdpId;
    }

    /**
     * Typed as ProvisionedTypeTO, with PROVISIONED and MANUAL documented as allowed names and the
     * property marked read-only in the schema, so API clients see it but are not meant to set it.
     */
    @Schema(description = "Identity Provider provisioned type.",
            allowableValues = {"PROVISIONED", "MANUAL"},
            accessMode = Schema.AccessMode.READ_ONLY)
    public ProvisionedTypeTO getProvisionedType() {
        return provisionedType;
    }

    public void setProvisionedType(final ProvisionedTypeTO provisionedType) {
        this.provisionedType = provisionedType;
    }

    /**
     * Stored verbatim; nothing in this class reads or checks it.
     */
    @Schema(description = "Arbitrary label to save additional information "
            + "about Identity provider meaningful only to the client")
    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    @Schema(description = "Identity provider's metadata")
    public List<IdpMetadataTO> getMetadata() {
        return metadata;
    }

    public void setMetadata(final List<IdpMetadataTO> metadata) {
        this.metadata = metadata;
    }

    /**
     * Delegates to AbstractMediaType, so this override itself compares none of the fields declared
     * here; hashCode below mirrors it.
     */
    @Override
    public boolean equals(final Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
