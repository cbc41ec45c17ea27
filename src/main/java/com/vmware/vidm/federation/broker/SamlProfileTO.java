/*
 * Holds an identity provider's SAML settings as a JSON transfer object. Jackson maps the
 * snake_case keys named in the getters' @JsonProperty annotations onto these bean properties, Bean
 * Validation checks the constraints placed on the getters, and the Swagger annotations describe
 * each property for the generated API schema. Metadata can arrive inline as Base64 or by URL, and
 * identity can come from a name-ID attribute map or a nested identity attribute object; the schema
 * text says which of each pair wins, but this class only stores both. The with* methods set one
 * property and return the same instance so calls can be chained.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.validations.Base64EncodedConstraint;
import com.vmware.vidm.common.validations.HttpUrlConstraint;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;

/**
 * JSON keys this class does not declare are dropped during deserialization instead of raising an
 * error, so a payload with extra fields still binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlProfileTO {
    /**
     * Passed as max to the URL constraint on the metadata URL getter; it has to be a compile-time
     * constant to be usable inside that annotation.
     */
    public static final int MAX_METADATA_URL_LENGTH = 300;

    private String samlMetadata;
    private String samlMetadataUrl;
    private Map<String, String> samlNameIdUserAttributeMapping;
    private SamlIdentityAttributeTO samlIdentityInfo;
    private String requestNameIdFormatType;
    private String requestPreferredBinding;
    /**
     * Wrapper Booleans rather than primitives, so a key absent from the JSON stays null and can be
     * told apart from an explicit false; the schema's default of false is not applied by this
     * class.
     */
    private Boolean sendSubjectInRequest;
    private Boolean sendSubjectWithMapping;
    private SamlSloConfigurationTO samlSloConfiguration;
    private String jitGroupMembershipAttrName;
    private List<String> samlPassThroughClaimNames;

    /**
     * Jackson builds instances through this no-argument constructor and then fills the properties
     * through the setters.
     */
    public SamlProfileTO() {}


    /**
     * The limit 204800 is 200 × 1024, which matches the 200K ceiling on the encoded text given in
     * the schema description; failures report the message key idp.saml.metadata.invalid.
     */
    @JsonProperty("saml_metadata")
    @Base64EncodedConstraint(max = 204800, message = "idp.saml.metadata.invalid")
    @Schema(description = "SAML 2.0 protocol metadata in XML format encoded using Base64. If this field is not set, you must set " +
        "saml_metadata_url. If both fields are set, this field take precedence. The Base64 encoded text have a maximum length of 200K",
        example = "See https://en.wikipedia.org/wiki/SAML_metadata#Identity_provider_metadata for an example of an IDP SAML metadata",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public String getSamlMetadata() {
        return samlMetadata;
    }

    public void setSamlMetadata(String samlMetadata) {
        this.samlMetadata = samlMetadata;
    }

    /**
     * The URL constraint gets max = 300 from MAX_METADATA_URL_LENGTH and reports failures as
     * idp.saml.metadata.url.invalid; the precedence of inline metadata over this URL, described in
     * the schema, is not enforced in this class.
     */
    @JsonProperty("saml_metadata_url")
    @HttpUrlConstraint(max = MAX_METADATA_URL_LENGTH, message = "idp.saml.metadata.url.invalid")
    @Schema(description = "SAML metadata URL. For SAML20 protocol."
        + " If this field is not set, you must set saml_metadata."
        + " If this field is set, metadata is downloaded each time."
        + " If both fields are set, saml_metadata take precedence",
        example = "https://example.com/path/to/my/saml/metadata.xml",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public String getSamlMetadataUrl() {
        return samlMetadataUrl;
    }

    public void setSamlMetadataUrl(String samlMetadataUrl) {
        this.samlMetadataUrl = samlMetadataUrl;
    }

    /**
     * Per the schema, keys are broker attribute names and values are SAML attribute names; the
     * setter keeps the caller's map by reference, so later changes to that map show through here.
     */
    @JsonProperty("saml_name_id_user_attribute_mapping")
    @Schema(description = "Identity Broker user attribute mappings for each SAML attribute that is received in SAML response. "
        + "The keys are the Identity Broker attribute names and the values are the SAML attribute names. "
        + "If this field is not set, you must set saml_identity_user_attribute_mapping. "
        + "If both fields are set, saml_identity_user_attribute_mapping take precedence",
        example = "{ \"param1\": \"param1_value\" }",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public Map<String, String> getSamlNameIdUserAttributeMapping() {
        return samlNameIdUserAttributeMapping;
    }

    public void setSamlNameIdUserAttributeMapping(Map<String, String> samlNameIdUserAttributeMapping) {
        this.samlNameIdUserAttributeMapping = samlNameIdUserAttributeMapping;
    }

    @JsonProperty("saml_identity_user_attribute_mapping")
    @Schema(description = "SAML attribute from SAML response to use as user's identity (instead of Subject). "
        + " If this field is not set, you must set saml_name_id_user_attribute_mapping. "
        + "If both fields are set, this field take precedence",
            extensions = @Extension(
                name = "x-patching",
                properties = {
                    @ExtensionProperty(name = "patchable", value = "true")
                }))
    @Valid
    public SamlIdentityAttributeTO getSamlIdentityInfo() {
        return samlIdentityInfo;
    }

    public void setSamlIdentityInfo(SamlIdentityAttributeTO samlIdentityInfo) {
        this.samlIdentityInfo = samlIdentityInfo;
    }

    /**
     * Unlike the preferred binding, this value has no pattern, so any string, including null,
     * passes validation; the fallback to the unspecified format named in the schema is not applied
     * here.
     */
    @JsonProperty("request_name_id_format_type")
    @Schema(description = "NameIdFormat to use in SAML requests to this identity provider. If not set," +
            " urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified will be used",
            example = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient",
            extensions = @Extension(
                    name = "x-patching",
                    properties = {
                            @ExtensionProperty(name = "patchable", value = "true")
                    }))
    public String getRequestNameIdFormatType() {
        return requestNameIdFormatType;
    }

    public void setRequestNameIdFormatType(String requestNameIdFormatType) {
        this.requestNameIdFormatType = requestNameIdFormatType;
    }

    @JsonProperty("request_preferred_binding")
    @Pattern(regexp = "urn:oasis:names:tc:SAML:2[.]0:bindings:HTTP[-]Redirect|urn:oasis:names:tc:SAML:2[.]0:bindings:HTTP[-]POST",
        message = "idp.saml.request.binding.invalid")
    @Schema(description = "Preferred binding to use in SAML requests to this identity provider.",
        allowableValues = {
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect",
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"
        },
        example = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true"),
                @ExtensionProperty(name = "allow-empty", value = "false")
            }))

    public String getRequestPreferredBinding() {
        return requestPreferredBinding;
    }

    public void setRequestPreferredBinding(String requestPreferredBinding) {
        this.requestPreferredBinding = requestPreferredBinding;
    }

    @JsonProperty("saml_slo_configuration")
    @Schema(description = "SAML Single Logout (SLO) configuration.",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    @Valid
    public SamlSloConfigurationTO getSamlSloConfiguration() {
        return samlSloConfiguration;
    }

    public void setSamlSloConfiguration(SamlSloConfigurationTO samlSloConfiguration) {
        this.samlSloConfiguration = samlSloConfiguration;
    }

    @JsonProperty("send_subject_in_request")
    @Schema(description = "Indicates if subject should be sent in saml request",
        example = "false",
        defaultValue = "false",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public Boolean isSendSubjectInRequest() {
        return sendSubjectInRequest;
    }

    public void setSendSubjectInRequest(Boolean sendSubjectInRequest) {
        this.sendSubjectInRequest = sendSubjectInRequest;
    }

    /**
     * Uses the same explicit-name arrangement as send_subject_in_request, and null here likewise
     * stays distinct from false.
     */
    @JsonProperty("send_subject_with_mapping")
    @Schema(description = "Indicates if NameId mapping should be used to decide which user attribute to send in SAML request.",
        example = "false",
        defaultValue = "false",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public Boolean isSendSubjectWithMapping() {
        return sendSubjectWithMapping;
    }

    public void setSendSubjectWithMapping(Boolean sendSubjectWithMapping) {
        this.sendSubjectWithMapping = sendSubjectWithMapping;
    }

    @JsonProperty("jit_group_membership_attr_name")
    @Schema(description = "Specifies the group membership SAML attribute name.",
        example = "groups",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public String getJitGroupMembershipAttrName() {
        return jitGroupMembershipAttrName;
    }

    public void setJitGroupMembershipAttrName(String jitGroupMemberAttrName) {
        this.jitGroupMembershipAttrName = jitGroupMemberAttrName;
    }

    /**
     * The setter stores the list by reference, and it may be null or empty; nothing here checks
     * for duplicate names.
     */
    @JsonProperty("saml_pass_through_claim_names")
    @Schema(description = "SAML assertion attribute names configured as pass through claims coming from third party SAML IDP.",
        example = "[ \"attr1\", \"attr2\" ]",
        extensions = @Extension(name = "x-patching", properties = {
            @ExtensionProperty(name = "patchable", value = "true")
        }))
    public List<String> getSamlPassThroughClaimNames() {
        return samlPassThroughClaimNames;
    }

    public void setSamlPassThroughClaimNames(List<String> samlPassThroughClaimNames) {
        this.samlPassThroughClaimNames = samlPassThroughClaimNames;
    }


    /**
     * Each with* method reuses the matching setter and returns this, so new
     * SamlProfileTO().withSamlMetaData(m).withRequestPreferredBinding(b) changes and returns one
     * instance; no validation runs at this point.
     */
    public SamlProfileTO withSamlNameIdUserAttributeMapping(Map<String, String> samlNameIdUserAttributeMapping) {
        setSamlNameIdUserAttributeMapping(samlNameIdUserAttributeMapping);
        return this;
    }

    public SamlProfileTO withSamlIdentityInfo(
            SamlIdentityAttributeTO samlIdentityUserAttributeMapping) {
        setSamlIdentityInfo(samlIdentityUserAttributeMapping);
        return this;
    }

    public SamlProfileTO withSamlMetaData(String samlMetadata) {
        setSamlMetadata(samlMetadata);
        return this;
    }

    public SamlProfileTO withSamlMetaDataUrl(String samlMetadataUrl) {
        setSamlMetadataUrl(samlMetadataUrl);
        return this;
    }

    public SamlProfileTO withRequestNameIdFormatType(String requestNameIdFormatType) {
        setRequestNameIdFormatType(requestNameIdFormatType);
        return this;
    }

    public SamlProfileTO withRequestPreferredBinding(String requestPreferredBinding) {
        setRequestPreferredBinding(requestPreferredBinding);
        return this;
    }

    public SamlProfileTO withSamlSloConfiguration(SamlSloConfigurationTO samlSloConfiguration) {
        setSamlSloConfiguration(samlSloConfiguration);
        return this;
    }

    public SamlProfileTO withSendSubjectInRequest(Boolean sendSubjectInRequest) {
        setSendSubjectInRequest(sendSubjectInRequest);
        return this;
    }

    public SamlProfileTO withSendSubjectWithMapping(Boolean sendSubjectWithMapping) {
        setSendSubjectWithMapping(sendSubjectWithMapping);
        return this;
    }

    public SamlProfileTO withJitGroupMembershipAttrName(String jitGroupMemberAttrName) {
        setJitGroupMembershipAttrName(jitGroupMemberAttrName);
        return this;
    }

    public SamlProfileTO withSamlPassThroughClaimNames(List<String> samlPassThroughClaimNames) {
        setSamlPassThroughClaimNames(samlPassThroughClaimNames);
        return this;
    }

}
