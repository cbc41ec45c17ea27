/*
 * Holds an identity provider's SAML settings as a mutable bean that Jackson reads from and writes
 * to JSON, with Swagger documenting it through the getter annotations. Unknown JSON properties are
 * skipped on read, and Bean Validation cascades into the nested identity attribute. Values are set
 * either through plain setters or through chained with-methods, which delegate to those setters
 * and return the same instance.
 */
package com.vmware.vidm.usergroup.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.Map;

@Schema(description = "Represents an Identity Provider SAML profile. It must be present only if idp_type=SAML")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlProfile {

    /**
     * Keys are broker attribute names and values are SAML attribute names. It is null until set,
     * since no default map is created.
     */
    private Map<String, String> samlNameIdUserAttributeMapping;
    private @Valid SamlIdentityAttribute samlIdentityUserAttributeMapping;
    /**
     * The getter returns this as stored, null included. This class does not substitute the
     * fallback format named in the getter's schema text.
     */
    private String requestNameIdFormatType;
    private String jitGroupMembershipAttrName;

    @Schema(description = "Identity Broker user attribute mappings for each SAML attribute that is received in SAML response. " +
            "The keys are the Identity Broker attribute names and the values are the SAML attribute names. " +
            "If this field is not set, you must set SamlIdentityUserAttributeMapping. " +
            "If both fields are set, SamlIdentityUserAttributeMapping take precedence",
            example = "{ \"param1\": \"param1_value\" }")
    public Map<String, String> getSamlNameIdUserAttributeMapping() {
        return samlNameIdUserAttributeMapping;
    }

    public void setSamlNameIdUserAttributeMapping(Map<String, String> samlNameIdUserAttributeMapping) {
        this.samlNameIdUserAttributeMapping = samlNameIdUserAttributeMapping;
    }

    @Schema(description = "SAML attribute from SAML response to use as user's identity (instead of Subject). " +
            " If this field is not set, you must set SamlNameIdUserAttributeMapping. " +
            "If both fields are set, this field take precedence")
    public SamlIdentityAttribute getSamlIdentityUserAttributeMapping() {
        return samlIdentityUserAttributeMapping;
    }

    public void setSamlIdentityUserAttributeMapping(SamlIdentityAttribute samlIdentityUserAttributeMapping) {
        this.samlIdentityUserAttributeMapping = samlIdentityUserAttributeMapping;
    }

    @Schema(
            description = "Specifies the group membership SAML attribute name.",
            example = "groups")
    public String getJitGroupMembershipAttrName() {
        return jitGroupMembershipAttrName;
    }

    public void setJitGroupMembershipAttrName(String jitGroupMembershipAttrName) {
        this.jitGroupMembershipAttrName = jitGroupMembershipAttrName;
    }

    @Schema(description = "NameIdFormat to use in SAML requests to this identity provider. If not set, urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified will be used",
            example = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient")
    public String getRequestNameIdFormatType() {
        return requestNameIdFormatType;
    }

    public void setRequestNameIdFormatType(String requestNameIdFormatType) {
        this.requestNameIdFormatType = requestNameIdFormatType;
    }

    /**
     * Delegates to the setter so that any logic added there also applies to the fluent path, and
     * returns this so calls can chain, e.g. new
     * SamlProfile().withJitGroupMembershipAttrName("groups").withSamlNameIdUserAttributeMapping(map).
     */
    public SamlProfile withSamlNameIdUserAttributeMapping(Map<String, String> samlNameIdUserAttributeMapping) {
        this.setSamlNameIdUserAttributeMapping(samlNameIdUserAttributeMapping);
        return this;
    }

    public SamlProfile withSamlIdentityUserAttributeMapping(SamlIdentityAttribute samlIdentityUserAttributeMapping) {
        this.setSamlIdentityUserAttributeMapping(samlIdentityUserAttributeMapping);
        return this;
    }

    public SamlProfile withJitGroupMembershipAttrName(String jitGroupMembershipAttrName) {
        this.setJitGroupMembershipAttrName(jitGroupMembershipAttrName);
        return this;
    }

}
