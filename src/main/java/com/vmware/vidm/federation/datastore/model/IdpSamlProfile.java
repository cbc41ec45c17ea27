/*
 * Holds the SAML settings of an identity provider as a mutable Jackson bean with short JSON keys
 * and constraints on its getters. The two nested objects, the identity info and the single-logout
 * configuration, are validated in cascade through @Valid, so their own constraints apply whenever
 * they are present. The with-methods set a field and return this for chained building. Unlike the
 * OIDC profile, the map and list fields start as null, so callers must check them before
 * iterating.
 */
package com.vmware.vidm.federation.datastore.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.URL;

/**
 * Represents the SAML specific configurations
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdpSamlProfile {

    private String                      samlMetadata;
    private String                      samlMetadataUrl;
    private SamlIdentityInfo            samlIdentityInfo;
    private String                      requestNameIdFormatType;
    private String                      requestPreferredBinding;
    private SamlSloConfiguration        samlSloConfiguration;
    private Map<String, String>         samlNameIdUserAttributeMapping;
    private boolean                     sendSubjectInRequest;
    private boolean                     sendSubjectWithMapping;
    private String                      jitGroupMembershipAttrName;
    private List<String>                samlPassThroughClaimNames;

    @JsonProperty("smd")
    public String getSamlMetadata() {
        return samlMetadata;
    }

    public void setSamlMetadata(String samlMetadata) {
        this.samlMetadata = samlMetadata;
    }

    @URL(message="idp.saml.metadata.url.invalid")
    @JsonProperty("smu")
    public String getSamlMetadataUrl() {
        return samlMetadataUrl;
    }

    public void setSamlMetadataUrl(String samlMetadataUrl) {
        this.samlMetadataUrl = samlMetadataUrl;
    }

    @Valid
    @JsonProperty("isa")
    public SamlIdentityInfo getSamlIdentityInfo() {
        return samlIdentityInfo;
    }

    public void setSamlIdentityInfo(SamlIdentityInfo samlIdentityInfo) {
        this.samlIdentityInfo = samlIdentityInfo;
    }

    @JsonProperty("rni")
    public String getRequestNameIdFormatType() {
        return requestNameIdFormatType;
    }

    public void setRequestNameIdFormatType(String requestNameIdFormatType) {
        this.requestNameIdFormatType = requestNameIdFormatType;
    }

    @NotBlank(message="idp.saml.request.binding.required")
    @Pattern(regexp = "urn:oasis:names:tc:SAML:2[.]0:bindings:HTTP[-]Redirect|"
            + "urn:oasis:names:tc:SAML:2[.]0:bindings:HTTP[-]POST",
            message="idp.saml.request.binding.invalid")
    @JsonProperty("src")
    public String getRequestPreferredBinding() {
        return requestPreferredBinding;
    }

    public void setRequestPreferredBinding(String requestPreferredBinding) {
        this.requestPreferredBinding = requestPreferredBinding;
    }

    @Valid
    @JsonProperty("ssc")
    public SamlSloConfiguration getSamlSloConfiguration() {
        return samlSloConfiguration;
    }

    public void setSamlSloConfiguration(SamlSloConfiguration samlSloConfiguration) {
        this.samlSloConfiguration = samlSloConfiguration;
    }

    @JsonProperty("suam")
    public Map<String,String> getSamlNameIdUserAttributeMapping() {
        return samlNameIdUserAttributeMapping;
    }

    public void setSamlNameIdUserAttributeMapping(Map<String,String> samlNameIdUserAttributeMapping) {
        this.samlNameIdUserAttributeMapping = samlNameIdUserAttributeMapping;
    }

    @JsonProperty("ssr")
    public boolean getSendSubjectInRequest() {
        return sendSubjectInRequest;
    }

    public void setSendSubjectInRequest(boolean sendSubjectInRequest) {
        this.sendSubjectInRequest = sendSubjectInRequest;
    }

    @JsonProperty("jgmn")
    public String getJitGroupMembershipAttrName() {
        return jitGroupMembershipAttrName;
    }

    public void setJitGroupMembershipAttrName(String jitGroupMembershipAttrName) {
        this.jitGroupMembershipAttrName = jitGroupMembershipAttrName;
    }

    @JsonProperty("sptc")
    public List<String> getSamlPassThroughClaimNames() {
        return samlPassThroughClaimNames;
    }

    public void setSamlPassThroughClaimNames(List<String> samlPassThroughClaimNames) {
        this.samlPassThroughClaimNames = samlPassThroughClaimNames;
    }

    @JsonProperty("ssm")
    public boolean getSendSubjectWithMapping() {
        return sendSubjectWithMapping;
    }

    public void setSendSubjectWithMapping(boolean sendSubjectWithMapping) {
        this.sendSubjectWithMapping = sendSubjectWithMapping;
    }

    /**
     * Each with-method stores its argument and returns this. Nothing is validated or copied on the
     * way.
     */
    public IdpSamlProfile withSamlMetadata(String samlMetadata){
        setSamlMetadata(samlMetadata);
        return this;
    }

    public IdpSamlProfile withSamlMetadataUrl(String samlMetadataUrl){
        setSamlMetadataUrl(samlMetadataUrl);
        return this;
    }

    public IdpSamlProfile withSamlIdentityInfo(SamlIdentityInfo samlIdentityInfo){
        setSamlIdentityInfo(samlIdentityInfo);
        return this;
    }

    public IdpSamlProfile withRequestNameIdFormatType(String requestNameIdFormatType){
        setRequestNameIdFormatType(requestNameIdFormatType);
        return this;
    }

    public IdpSamlProfile withRequestPreferredBinding(String requestPreferredBinding){
        setRequestPreferredBinding(requestPreferredBinding);
        return this;
    }

    public IdpSamlProfile withSamlSloConfiguration(SamlSloConfiguration samlSloConfiguration){
        setSamlSloConfiguration(samlSloConfiguration);
        return this;
    }

    public IdpSamlProfile withSamlNameIdUserAttributeMapping(Map<String,String> samlNameIdUserAttributeMapping){
        setSamlNameIdUserAttributeMapping(samlNameIdUserAttributeMapping);
        return this;
    }

    public IdpSamlProfile withSendSubjectWithMapping(boolean sendSubjectWithMapping){
        setSendSubjectWithMapping(sendSubjectWithMapping);
        return this;
    }
    public IdpSamlProfile withJitGroupMembershipAttrName(String jitGroupMembershipAttrName) {
        setJitGroupMembershipAttrName(jitGroupMembershipAttrName);
        return this;
    }

    /**
     * Assigns the field directly rather than through the setter; the result is the same because
     * the setter only assigns.
     */
    public IdpSamlProfile withSamlPassThroughClaimNames(List<String> samlPassThroughClaimNames) {
        this.samlPassThroughClaimNames = samlPassThroughClaimNames;
        return this;
    }

}
