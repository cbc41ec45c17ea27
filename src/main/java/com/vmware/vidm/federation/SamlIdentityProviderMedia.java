/*
 * Models a SAML identity provider as a media type built on IdentityProviderMedia. The parent holds
 * the common settings, such as name, type, directories, networks and just-in-time options. This
 * class adds metadata, attribute mappings, request options, logout configuration and pass-through
 * claim names. Instances are built either through the constructor and setters or through chained
 * with methods, each of which sets one value and returns the same object. Unknown JSON properties
 * are ignored on input, and equality and hashing come from the parent alone.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Represents an SAML IdentityProvider. See https://www.oasis-open.org/committees/download.php/56776/sstc-saml-core-errata-2.0-wd-07.pdf for details about allowable SAML values.
 *
 */
@Schema(description = "Represents an SAML IdentityProvider. See https://www.oasis-open.org/committees/download.php/56776/sstc-saml-core-errata-2.0-wd-07.pdf for details about allowable SAML values.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlIdentityProviderMedia extends IdentityProviderMedia {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.samlidentityprovider+json";

    /**
     * Inline metadata and a metadata URL. The constructor marks both Nullable, so either may be
     * absent, and this class stores the pair exactly as given.
     */
    private String samlMetadata;
    private String samlMetadataUrl;
    /**
     * Attribute mappings applied to the SAML response, stored by reference. Later changes to the
     * caller's map therefore show through this object.
     */
    private Map<String, String> samlNameIdUserAttributeMapping;
    /**
     * When set, names the single SAML attribute that supplies the user's identity instead of the
     * Subject.
     */
    private SamlIdentityAttributeTO samlIdentityUserAttributeMapping;
    private String requestNameIdFormatType;
    private String requestPreferredBinding;
    /**
     * These two primitive flags default to false, matching their schema defaults. JSON that omits
     * them leaves them off.
     */
    private boolean sendSubjectInRequest;
    private boolean sendSubjectWithMapping;
    private SamlSloConfigurationTO samlSloConfiguration;
    private String jitGroupMembershipAttrName;
    /**
     * Names of assertion attributes passed through as claims, stored by reference like the mapping
     * map.
     */
    private List<String> samlPassThroughClaimNames;

    public SamlIdentityProviderMedia() {
        super();
    }

    /**
     * Hands the common fields to the parent and sets only the two metadata fields. Every other
     * SAML field stays null or false until a setter or with method assigns it.
     */
    @SuppressWarnings("SameParameterValue")
    public SamlIdentityProviderMedia(UUID idpId, String idpName, IdPTypeTO idpType, List<IdPAuthTypeTO> authTypeList,
                                     @Nullable String samlMetadata, @Nullable String samlMetadataUrl) {
        super(idpId, idpName, idpType, authTypeList);
        this.samlMetadata = samlMetadata;
        this.samlMetadataUrl = samlMetadataUrl;
    }

    @Schema(description = "SAML metadata. For SAML20 protocol, exactly one of SAML metadata or URL needs to be set.")
    public String getSamlMetadata() {
        return samlMetadata;
    }

    public void setSamlMetadata(String samlMetadata) {
        this.samlMetadata = samlMetadata;
    }

    @Schema(description = "SAML metadata URL. For SAML20 protocol, exactly one of SAML metadata or URL needs to be set. If this is set, metadata is downloaded each time.")
    public String getSamlMetadataUrl() {
        return samlMetadataUrl;
    }
    public void setSamlMetadataUrl(String samlMetadataUrl) {
        this.samlMetadataUrl = samlMetadataUrl;
    }

    @Schema(description = "VIDM user attribute mappings for each SAML attribute that is received in SAML response.")
    public Map<String, String> getSamlNameIdUserAttributeMapping() {
        return samlNameIdUserAttributeMapping;
    }
    public void setSamlNameIdUserAttributeMapping(Map<String, String> samlNameIdUserAttributeMapping) {
        this.samlNameIdUserAttributeMapping = samlNameIdUserAttributeMapping;
    }

    @Schema(description = "SAML attribute from SAML response to use as user's identity (instead of Subject).")
    public SamlIdentityAttributeTO getSamlIdentityUserAttributeMapping() {
        return samlIdentityUserAttributeMapping;
    }
    public void setSamlIdentityUserAttributeMapping(SamlIdentityAttributeTO samlIdentityUserAttributeMapping) {
        this.samlIdentityUserAttributeMapping = samlIdentityUserAttributeMapping;
    }

    @Schema(description = "NameIdFormat to use in SAML requests to this identity provider.")
    public String getRequestNameIdFormatType() {
        return requestNameIdFormatType;
    }
    public void setRequestNameIdFormatType(String requestNameIdFormatType) {
        this.requestNameIdFormatType = requestNameIdFormatType;
    }

    /**
     * The binding is marked required only in the generated schema. The setter and the with method
     * both accept null.
     */
    @Schema(description = "Preferred binding to use in SAML requests to this identity provider.", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getRequestPreferredBinding() {
        return requestPreferredBinding;
    }
    public void setRequestPreferredBinding(String requestPreferredBinding) {
        this.requestPreferredBinding = requestPreferredBinding;
    }

    @Schema(description = "SAML Single Logout (SLO) configuration.")
    public SamlSloConfigurationTO getSamlSloConfiguration() {
        return samlSloConfiguration;
    }
    public void setSamlSloConfiguration(SamlSloConfigurationTO samlSloConfiguration) {
        this.samlSloConfiguration = samlSloConfiguration;
    }

    /**
     * The getter is named with get rather than is, and Jackson still exposes the property as
     * sendSubjectInRequest.
     */
    @Schema(description = "indicates if subject should be sent in saml request", defaultValue = "false")
    public boolean getSendSubjectInRequest() {
        return sendSubjectInRequest;
    }

    public void setSendSubjectInRequest(boolean sendSubjectInRequest) {
        this.sendSubjectInRequest = sendSubjectInRequest;
    }

    @Schema(description = "indicates if NameId mapping should be used to decide which user attribute to send in SAML request.", defaultValue = "false")
    public boolean getSendSubjectWithMapping() {
        return sendSubjectWithMapping;
    }

    public void setSendSubjectWithMapping(boolean sendSubjectWithMapping) {
        this.sendSubjectWithMapping = sendSubjectWithMapping;
    }

    @Schema(description = "Specifies a Group Membership attribute name.")
    public String getJitGroupMembershipAttrName() {
        return jitGroupMembershipAttrName;
    }

    /**
     * The parameter name differs from the field, but this stores the same value that
     * withJitGroupMembershipAttrName writes.
     */
    public void setJitGroupMembershipAttrName(String jitGroupMemberAttrName) {
        this.jitGroupMembershipAttrName = jitGroupMemberAttrName;
    }

    @Schema(description = "SAML assertion attribute names configured as pass through claims coming from third party SAML IDP.")
    public List<String> getSamlPassThroughClaimNames() {
        return samlPassThroughClaimNames;
    }
    public void setSamlPassThroughClaimNames(List<String> samlPassThroughClaimNames) {
        this.samlPassThroughClaimNames = samlPassThroughClaimNames;
    }

    /**
     * With methods allow chains such as new
     * SamlIdentityProviderMedia().withIdpName("corp").withSamlMetaDataUrl(url). The chain returns
     * the one instance with both the name and the URL set.
     */
    public SamlIdentityProviderMedia withSamlNameIdUserAttributeMapping(Map<String, String> samlNameIdUserAttributeMapping) {
        this.setSamlNameIdUserAttributeMapping(samlNameIdUserAttributeMapping);
        return this;
    }

    public SamlIdentityProviderMedia withSamlIdentityUserAttributeMapping(SamlIdentityAttributeTO samlIdentityUserAttributeMapping) {
        this.setSamlIdentityUserAttributeMapping(samlIdentityUserAttributeMapping);
        return this;
    }


    /**
     * These wrap inherited setters but return this subtype, so SAML-specific with calls can follow
     * them in the same chain.
     */
    public SamlIdentityProviderMedia withIdpName(String idpName) {
        this.setIdpName(idpName);
        return this;
    }

    public SamlIdentityProviderMedia withSamlMetaData(String samlMetadata) {
        this.setSamlMetadata(samlMetadata);
        return this;
    }

    public SamlIdentityProviderMedia withSamlMetaDataUrl(String samlMetadataUrl) {
        this.setSamlMetadataUrl(samlMetadataUrl);
        return this;
    }

    public SamlIdentityProviderMedia withDirectoryList(List<UUID> directoryList) {
        this.setDirectoryList(directoryList);
        return this;
    }


    public SamlIdentityProviderMedia withOrgNetworkList(List<UUID> orgNetworkList) {
        this.setOrgNetworkList(orgNetworkList);
        return this;
    }

    public SamlIdentityProviderMedia withAuthTypeList(List<IdPAuthTypeTO> authTypeList) {
        this.setAuthTypeList(authTypeList);
        return this;
    }

    public SamlIdentityProviderMedia withJitEnabled(boolean jitEnabled) {
        this.setJitEnabled(jitEnabled);
        return this;
    }

    public SamlIdentityProviderMedia withRequestNameIdFormatType(String requestNameIdFormatType) {
        this.setRequestNameIdFormatType(requestNameIdFormatType);
        return this;
    }

    public SamlIdentityProviderMedia withRequestPreferredBinding(String requestPreferredBinding) {
        this.setRequestPreferredBinding(requestPreferredBinding);
        return this;
    }

    public SamlIdentityProviderMedia withSamlSloConfiguration(SamlSloConfigurationTO samlSloConfiguration) {
        this.setSamlSloConfiguration(samlSloConfiguration);
        return this;
    }

    public SamlIdentityProviderMedia withDisabled(boolean disabled) {
        this.setDisabled(disabled);
        return this;
    }

    public SamlIdentityProviderMedia withLegacyIdpId(Integer legacyIdpId) {
        this.setLegacyIdpId(legacyIdpId);
        return this;
    }

    /**
     * Writes the field directly rather than calling the setter, which has the same effect as
     * setSendSubjectInRequest.
     */
    public SamlIdentityProviderMedia withSendSubjectInRequest(boolean sendSubjectInRequest) {
        this.sendSubjectInRequest = sendSubjectInRequest;
        return this;
    }


public SamlIdentityProviderMedia withLabel(String label) {
    this.setLabel(label);
    return this;
}

    public SamlIdentityProviderMedia withSendSubjectWithMapping(boolean sendSubjectWithMapping) {
        this.sendSubjectWithMapping = sendSubjectWithMapping;
        return this;
    }

    public SamlIdentityProviderMedia withJitDefaultDomain(String jitDefaultDomain) {
        this.setJitDefaultDomain(jitDefaultDomain);
        return this;
    }

    public SamlIdentityProviderMedia withJitGroupMembershipAttrName(String jitGroupMemberAttrName) {
        this.jitGroupMembershipAttrName = jitGroupMemberAttrName;
        return this;
    }
    public SamlIdentityProviderMedia withJitDynamicUserAttrsEnabled(boolean jitDynamicUserAttrsEnabled) {
        this.setJitDynamicUserAttrsEnabled(jitDynamicUserAttrsEnabled);
        return this;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public SamlIdentityProviderMedia withSamlPassThroughClaimNames(List<String> samlPassThroughClaimNames) {
        this.samlPassThroughClaimNames = samlPassThroughClaimNames;
        return this;
    }

    /**
     * Delegates to the parent, so two instances that differ only in SAML fields such as metadata
     * or mappings compare equal. hashCode below follows the same rule, which keeps equal objects'
     * hash codes equal.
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
