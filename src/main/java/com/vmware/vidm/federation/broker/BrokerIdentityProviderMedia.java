/*
 * Carries the body for creating, reading and patching one broker identity provider, which Jackson
 * maps through the annotated getters to snake_case JSON keys, dropping unknown keys on read.
 * idp_type is held as a plain String and checked by EnumConstraint against the nested IdpType
 * enum, while the OIDC, SAML and embedded profiles and the auth method list are cascaded into Bean
 * Validation through @Valid. Each setter has a fluent with- counterpart that calls it and returns
 * this, so a caller can build an instance in one chained expression. The x-patching schema
 * extensions record, per field, whether a patch may change it and whether it may be empty.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;
import com.vmware.vidm.federation.IdpMetadataTO;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Schema(description = "Represents the request information for Identity Broker OIDC Identity Provider API.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrokerIdentityProviderMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.broker.identityprovider+json";

    /**
     * Exposed as JSON key id; the READ_ONLY access mode shapes only the OpenAPI document, and the
     * public setter still lets Jackson or callers assign it.
     */
    private UUID idpId;
    private String idpName;
    private String idpType;
    private List<DirectoryTO> directoryList;
    private OidcProfileTO oidcProfile;
    private SamlProfileTO samlProfile;
    private EmbeddedProfileTO embeddedProfile;
    /**
     * Each array element is one whole PEM chain that may hold several certificates, not one
     * certificate per element; the setter stores the array reference exactly as passed.
     */
    private String[] trustCertificates;
    /**
     * Boxed Boolean, so the field stays null when jit_enabled is absent from the JSON, which
     * differs from an explicit false.
     */
    private Boolean jitEnabled;
    private List<IdPAuthTypeTO> authTypeList;
    /**
     * Starts as Collections.emptyList(), so getMetadata returns an empty list rather than null
     * until setMetadata is called. That default list cannot be modified, so callers must replace
     * it through setMetadata rather than add to it.
     */
    private List<IdpMetadataTO> metadata = Collections.emptyList();

    /**
     * Only these three constants pass the EnumConstraint on getIdpType;
     * BrokerShortIdentityProviderMedia also names this enum as the schema type of its idp_type.
     */
    public enum IdpType {
        SAML,
        OIDC,
        LDAP
    }

    @JsonProperty("id")
    @Schema(description = "The unique identifier of the identity provider",
            example = "5e895ddb-c2ae-414a-9db3-a2d693ee0db1",
            accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getIdpId() {
        return idpId;
    }

    public void setIdpId(UUID idpId) {
        this.idpId = idpId;
    }

    /**
     * FriendlyNameConstraint caps the name at 100 characters, the same limit as the schema's
     * maxLength, and reports broker.idp.name.invalid. The x-patching extension marks the name as
     * patchable but not allowed to be empty.
     */
    @JsonProperty("idp_name")
    @Schema(description = "This is the name of the identity provider. "
            + "It must be unique for a tenant. "
            + "It is required for creating and optional for patching an identity provider. "
            + "The allowed symbols are "
            + "letters in any language, digits (0-9), space and -_",
            example = "example_idp_name",
            maxLength = 100,
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = {
                                    @ExtensionProperty(name = "patchable", value = "true"),
                                    @ExtensionProperty(name = "allow-empty", value = "false")
                            }
                    )
            }
    )
    @FriendlyNameConstraint(max = 100, message = "broker.idp.name.invalid")
    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    /**
     * The value is kept as a String, so a name outside IdpType is rejected only when Bean
     * Validation runs, with the message key broker.idp.unknown.type, and not by Jackson while
     * reading the JSON.
     */
    @JsonProperty("idp_type")
    @Schema(description = "The protocol type to be used for the external identity provider. "
            + "It is required for creating and optional for patching an identity provider.",
            allowableValues = {"OIDC", "SAML", "LDAP"},
            example = "OIDC")
    @EnumConstraint(enumClass = IdpType.class, message = "broker.idp.unknown.type")
    public String getIdpType() {
        return idpType;
    }

    public void setIdpType(String idpType) {
        this.idpType = idpType;
    }

    /**
     * Marked patchable in the x-patching extension with no allow-empty property, unlike idp_name,
     * which sets it to false, and trust_certificates, which sets it to true.
     */
    @JsonProperty("directory_list")
    @Schema(
            description = "The list of directories associated with this identity provider. "
                    + "It is required for creating and optional for patching an identity provider.",
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = {
                                    @ExtensionProperty(name = "patchable", value = "true")
                            }
                    )
            }
    )
    public List<DirectoryTO> getDirectoryList() {
        return directoryList;
    }

    public void setDirectoryList(List<DirectoryTO> directoryList) {
        this.directoryList = directoryList;
    }

    @JsonProperty("oidc_profile")
    @Schema(
            description = "Represents an Identity Provider "
                    + "OIDC profile. It must be present only if idp_type=OIDC and is otherwise "
                    + "ignored. "
                    + "It is required for creating and optional for patching an identity provider."

    )
    @Valid
    public OidcProfileTO getOidcProfile() {
        return oidcProfile;
    }

    public void setOidcProfile(OidcProfileTO oidcProfile) {
        this.oidcProfile = oidcProfile;
    }

    @JsonProperty("saml_profile")
    @Schema(
            description = "Represents an Identity Provider "
                    + "SAML profile. It must be present only if idp_type=SAML and is otherwise "
                    + "ignored. "
                    + "It is required for creating and optional for patching an identity provider."
    )
    @Valid
    public SamlProfileTO getSamlProfile() {
        return samlProfile;
    }

    public void setSamlProfile(SamlProfileTO samlProfile) {
        this.samlProfile = samlProfile;
    }

    /**
     * hidden = true keeps this property out of the generated OpenAPI document only; Jackson still
     * reads and writes embedded_profile.
     */
    @JsonProperty("embedded_profile")
    @Schema(
            description = "Represents an Identity Provider Embedded"
                    + " profile. It must be present only if idp_type=EMBEDDED and is otherwise "
                    + "ignored. "
                    + "It is required for creating and optional for patching an identity provider.",
            hidden = true
    )
    @Valid
    public EmbeddedProfileTO getEmbeddedProfile() {
        return embeddedProfile;
    }

    public void setEmbeddedProfile(EmbeddedProfileTO embeddedProfile) {
        this.embeddedProfile = embeddedProfile;
    }

    /**
     * The x-patching extension marks the array as patchable and allowed to be empty. The schema
     * text says a patch replaces the whole set of chains, and the setter matches that by storing
     * the array passed in place of the old one.
     */
    @JsonProperty("trust_certificates")
    @ArraySchema(
            arraySchema = @Schema(
                    description = "List of certificate chains encoded in PEM format. "
                            + "It is optional for both creating and patching an identity provider."
                            + " The certificates in the chain have to be separated by a line break "
                            + "and the encoded certificate between the BEGIN/END "
                            + "markers needs to be surrounded by line breaks. "
                            + "The chains " + "in the array cannot be more than three and each "
                            + "chain can consist of maximum five certificates. "
                            + "When updating this field, the entire "
                            + "list of certificate chains is updated. "
                            + "There is no support for managing individual chains in the list.",
                    example = "[\"-----BEGIN CERTIFICATE-----\\n<encoded-certificate-1>\\n-----END "
                            + "CERTIFICATE-----\\n-----BEGIN CERTIFICATE-----\\n<encoded-certificate-2>\\n"
                            + "-----END CERTIFICATE-----\", \"-----BEGIN CERTIFICATE-----\\n<another-encoded-certificate\\n"
                            + "-----END CERTIFICATE-----\"]",
                    extensions = {
                            @Extension(
                                    name = "x-patching",
                                    properties = {
                                            @ExtensionProperty(name = "patchable", value = "true"),
                                            @ExtensionProperty(name = "allow-empty", value = "true")
                                    }
                            )
                    }
            )
    )
    public String[] getTrustCertificates() {
        return trustCertificates;
    }

    public void setTrustCertificates(String[] trustCertificates) {
        this.trustCertificates = trustCertificates;
    }

    @JsonProperty("auth_type_list")
    @Schema(description = "The list of auth methods associated with this identity provider. This "
            + "field is only modifiable via patch, and will always be defaulted during create. "
            + "When updating this field, the entire "
            + "list of auth methods is updated. At least one auth method "
            + "must be present for the identity provider. "
            + "If auth methods are not provided during a patch, the "
            + "existing auth methods will not be changed. "
            + "Provide the uuid of the auth method when patching an existing auth method",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_WRITE,
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = {
                                    @ExtensionProperty(name = "patchable", value = "true")
                            }
                    )
            }
    )
    @Valid
    public List<IdPAuthTypeTO> getAuthTypeList() {
        return authTypeList;
    }

    public void setAuthTypeList(List<IdPAuthTypeTO> authTypeList) {
        this.authTypeList = authTypeList;
    }

    @JsonProperty("jit_enabled")
    @Schema(description = "To enable JIT, set parameter to true.", example = "true")
    public Boolean getJitEnabled() {
        return jitEnabled;
    }

    public void setJitEnabled(Boolean jitEnabled) {
        this.jitEnabled = jitEnabled;
    }

    @Schema(description = "Identity provider's metadata")
    public List<IdpMetadataTO> getMetadata() {
        return metadata;
    }

    /**
     * Passing null replaces the empty-list default, after which getMetadata returns null.
     */
    public void setMetadata(final List<IdpMetadataTO> metadata) {
        this.metadata = metadata;
    }
    /**
     * Like every with- method below, this mutates this same instance through its setter and
     * returns it, so chaining never makes a copy.
     */
    public BrokerIdentityProviderMedia withJitEnabled(Boolean jitEnabled) {
        setJitEnabled(jitEnabled);
        return this;
    }
    public BrokerIdentityProviderMedia withIdpId(UUID idpId) {
        setIdpId(idpId);
        return this;
    }

    public BrokerIdentityProviderMedia withIdpType(String idpType) {
        setIdpType(idpType);
        return this;
    }

    public BrokerIdentityProviderMedia withIdpName(String idpName) {
        setIdpName(idpName);
        return this;
    }

    public BrokerIdentityProviderMedia withDirectoryList(List<DirectoryTO> directoryList) {
        setDirectoryList(directoryList);
        return this;
    }

    public BrokerIdentityProviderMedia withOidcProfile(OidcProfileTO oidcProfile) {
        setOidcProfile(oidcProfile);
        return this;
    }

    public BrokerIdentityProviderMedia withSamlProfile(SamlProfileTO samlProfile) {
        setSamlProfile(samlProfile);
        return this;
    }

    public BrokerIdentityProviderMedia withEmbeddedProfile(EmbeddedProfileTO embeddedProfile) {
        setEmbeddedProfile(embeddedProfile);
        return this;
    }

    /**
     * Despite the singular name, this replaces the whole array of chains through
     * setTrustCertificates.
     */
    public BrokerIdentityProviderMedia withTrustCertificate(String[] trustCertificates) {
        setTrustCertificates(trustCertificates);
        return this;
    }

    public BrokerIdentityProviderMedia withAuthTypeList(List<IdPAuthTypeTO> authTypeList) {
        setAuthTypeList(authTypeList);
        return this;
    }

    public BrokerIdentityProviderMedia withMetadata(final List<IdpMetadataTO> metadata) {
        setMetadata(metadata);
        return this;
    }

    /**
     * Delegates to AbstractMediaType, so none of the fields declared in this class are compared by
     * code in this class.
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
