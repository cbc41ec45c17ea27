package com.vmware.vidm.federation.datastore.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Interface representing identity provider.
 *
 */
public interface IdentityProvider extends Versioned<IdentityProvider> {
    /**
     * Gets the unique id of identity provider.
     * 
     * @return The UUID for the IdentityProvider.
     */
    @Nullable
    UUID getIdpId();

    /**
     * Sets the unique id of identity provider.
     * 
     * @param idpId
     *            The UUID for the IdentityProvider.
     */
    void setIdpId(UUID idpId);

    /**
     * Gets the tenant id of the identity provider.
     * 
     * @return The tenant id.
     */
    @NotNull(message = "tenant.id.required")
    String getTenantId();

    /**
     * Sets the tenant id of the identity provider.
     * 
     * @param tenantId
     *            The tenant id.
     */
    void setTenantId(String tenantId);

    /**
     * Gets the name of identity provider.
     * 
     * @return The name of IdentityProvider.
     */
    @NotBlank(message = "idp.name.required")
    String getIdpName();

    /**
     * Sets the name of identity provider.
     * 
     * @param idpName
     *            The name of IdentityProvider.
     */
    void setIdpName(String idpName);

    /**
     * Gets the type of the identity provider.
     * 
     * @return identity provider type.
     */
    @NotNull(message = "idp.type.required")
    IdpType getIdpType();

    /**
     * Sets type of identity provider.
     * 
     * @param idpType
     *            The type of IdentityProvider.
     */
    void setIdpType(IdpType idpType);

    /**
     * Returns whether JIT is enabled for the identity provider.
     * 
     * @return true if JIT is enabled.
     */
    boolean getJitEnabled();

    /**
     * Sets whether JIT is enabled for the identity provider.
     * 
     * @param jitEnabled
     *            whether JIT is enabled.
     */
    void setJitEnabled(boolean jitEnabled);

    /**
     * Returns JIT user default domain.
     * 
     * @return jit default domain.
     */
    String getJitDefaultDomain();

    /**
     * Sets JIT user default domain.
     * 
     * @param jitDefaultDomain
     *            JIT user default domain.
     */
    void setJitDefaultDomain(String jitDefaultDomain);

    /**
     * Returns true if the JIT user dynamic user attributes is enabled.
     * @return true if the IDP have dynamic user attributes enabled.
     */
    boolean isJitDynamicUserAttrsEnabled();

    /**
     * Sets whether JIT dynamic user attributes is enabled.
     * @param jitDynamicUserAttrsEnabled whether JIT dynamic user attributes is enabled
     */
    void setJitDynamicUserAttrsEnabled(boolean jitDynamicUserAttrsEnabled);

    /**
     * Returns directories this identity provider associated.
     * 
     * @return directory id list.
     */
    List<UUID> getDirectoryIds();

    /**
     * Sets directories this identity provider connected.
     * 
     * @param directoryIds
     *            directory id list.
     */
    void setDirectoryIds(List<UUID> directoryIds);

    /**
     * Returns authentication types for this identity provider.
     * 
     * @return identity provider's authentication types.
     */
    @NotNull(message = "idp.authtypes.required")
    @NotEmpty(message = "idp.authtypes.required")
    List<IdpAuthType> getIdpAuthTypes();

    /**
     * Sets authentication types for this identity provider.
     * 
     * @param authTypes
     *            identity provider's authentication types.
     */
    void setIdpAuthTypes(List<IdpAuthType> authTypes);

    /**
     * Return organization network uuid list for current identity provider.
     * @return organization network uuid list.
     */
    List<UUID> getOrgNetworkIds();

    /**
     * Set organization network uuid list for current identity provider.
     * @param orgNetworkIds organization network uuid list.
     */
    void setOrgNetworkIds(List<UUID> orgNetworkIds);

    /**
     * Returns disabled status for this identity provider.
     * 
     * @return identity provider's disable status.
     */
    boolean getDisabled();

    /**
     * Sets disabled status for this identity provider.
     * 
     * @param disabled
     *            identity provider's disable status.
     */
    void setDisabled(boolean disabled);

    /**
     * Gets the label of identity provider.
     * 
     * @return identity provider's label.
     */
    String getLabel();

    /**
     * Sets the label of identity provider.
     *
     * @param label
     *            identity provider's label.
     */
    void setLabel(String label);

    /**
     * Get the SAML identity provider profile.
     * 
     * @return identity provider's SAML profile.
     */
    @Valid
    IdpSamlProfile getIdpSamlProfile();

    /**
     * Sets saml identity provider profile.
     * 
     * @param samlProfile
     *            identity provider's profile.
     */
    void setIdpSamlProfile(IdpSamlProfile samlProfile);

    /**
     * Get the Embedded identity provider profile.
     * 
     * @return identity provider's embedded profile.
     */
    @Valid
    IdpEmbeddedProfile getIdpEmbeddedProfile();

    /**
     * Sets embedded identity provider profile.
     * 
     * @param embeddedProfile
     *            identity provider's profile.
     */
    void setIdpEmbeddedProfile(IdpEmbeddedProfile embeddedProfile);

    /**
     * Integer id kept alongside the UUID idpId. It may be null, and nothing here links the two
     * values.
     */
    @Nullable
    Integer getLegacyIdpId();

    void setLegacyIdpId(Integer legacyIdpId);

    /**
     * Get the OIDC identity provider profile.
     *
     * @return identity provider's OIDC profile.
     */
    @Valid
    IdpOidcProfile getIdpOidcProfile();

    /**
     * Sets OIDC identity provider profile.
     *
     * @param oidcProfile
     *            identity provider's profile.
     */
    void setIdpOidcProfile(IdpOidcProfile oidcProfile);

    /**
     * Carries no constraint annotation, so validation does not reject a null value.
     */
    ProvisionedType getProvisionedType();

    void setProvisionedType(ProvisionedType provisionedType);

    /**
     * The fluent counterpart is withCertificates, not withCertificateChains.
     */
    String[] getCertificateChains();

    void setCertificateChains(String[] certificateChains);

    /**
     * LocalDateTime holds no zone or offset, so writers and readers must agree on which zone it
     * means.
     */
    LocalDateTime getValidUntilDate();

    void setValidUntilDate(LocalDateTime validUntilDate);

    /**
     * The status object points back to a provider through its own getIdentityProvider, so the two
     * references form a cycle.
     */
    IdentityProviderStatus getIdentityProviderStatus();

    void setIdentityProviderStatus(IdentityProviderStatus identityProviderStatus);

    /**
     * A plain list of key/value entries; nothing here prevents duplicate keys.
     */
    List<IdentityProviderMetadata> getMetadata();

    void setMetadata(List<IdentityProviderMetadata> identityProviderMetadata);

    /************** Convenience fluent setters ***************/

    default IdentityProvider withTenantId(String tenantId) {
        // Each with* default delegates to its setter and returns this same object. The tenant id
        // must be non-null for validation to pass.
        setTenantId(tenantId);
        return this;
    }

    default IdentityProvider withIdpId(UUID idpId) {
        setIdpId(idpId);
        return this;
    }

    /**
     * The setter does no checking; a blank or whitespace-only name fails idp.name.required only
     * when the provider is validated.
     */
    default IdentityProvider withIdpName(String idpName) {
        setIdpName(idpName);
        return this;
    }

    /**
     * A null type fails idp.type.required on validation.
     */
    default IdentityProvider withIdpType(IdpType idpType) {
        setIdpType(idpType);
        return this;
    }

    /**
     * The parameter is a primitive, so this flag can never be null.
     */
    default IdentityProvider withJitEnabled(boolean jitEnabled) {
        setJitEnabled(jitEnabled);
        return this;
    }

    default IdentityProvider withDirectoryIds(List<UUID> directoryIds) {
        setDirectoryIds(directoryIds);
        return this;
    }

    default IdentityProvider withOrgNetworkIds(List<UUID> orgNetworkIds) {
        setOrgNetworkIds(orgNetworkIds);
        return this;
    }

    /**
     * A null or empty list fails both idp.authtypes.required constraints on validation.
     */
    default IdentityProvider withIdpAuthTypes(List<IdpAuthType> idpAuthTypes) {
        setIdpAuthTypes(idpAuthTypes);
        return this;
    }

    default IdentityProvider withDisabled(boolean disabled) {
        setDisabled(disabled);
        return this;
    }

    default IdentityProvider withIdpSamlProfile(IdpSamlProfile samlProfile) {
        setIdpSamlProfile(samlProfile);
        return this;
    }

    default IdentityProvider withLegacyIdpId(Integer legacyIdpId) {
        setLegacyIdpId(legacyIdpId);
        return this;
    }

    default IdentityProvider withIdpEmbeddedProfile(IdpEmbeddedProfile embeddedProfile) {
        setIdpEmbeddedProfile(embeddedProfile);
        return this;
    }

    default IdentityProvider withIdpOidcProfile(IdpOidcProfile idpOidcProfile) {
        setIdpOidcProfile(idpOidcProfile);
        return this;
    }

    default IdentityProvider withProvisionedType(ProvisionedType provisionedType) {
        setProvisionedType(provisionedType);
        return this;
    }

    default IdentityProvider withLabel(String label) {
        setLabel(label);
        return this;
    }

    default IdentityProvider withJitDynamicUserAttrsEnabled(boolean jitDynamicUserAttrsEnabled) {
        setJitDynamicUserAttrsEnabled(jitDynamicUserAttrsEnabled);
        return this;
    }

    /**
     * Only delegates to the setter; no read-only check on the default domain happens here.
     */
    default IdentityProvider withJitDefaultDomain(String jitDefaultDomain) {
        setJitDefaultDomain(jitDefaultDomain);
        return this;
    }

    default IdentityProvider withCertificates(String[] certificateChains) {
        setCertificateChains(certificateChains);
        return this;
    }

    default IdentityProvider withValidUntilDate(LocalDateTime validUntilDate) {
        setValidUntilDate(validUntilDate);
        return this;
    }

    default IdentityProvider withIdentityProviderStatus(
            IdentityProviderStatus identityProviderStatus) {
        // Set only this side of the link; the status's own provider reference is not updated here.
        setIdentityProviderStatus(identityProviderStatus);
        return this;
    }

    default IdentityProvider withMetadata(List<IdentityProviderMetadata> identityProviderMetadata) {
        setMetadata(identityProviderMetadata);
        return this;
    }

}
