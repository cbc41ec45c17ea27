/*
 * Names the SAML attribute, and its format, that carries a user's identity, together with the
 * broker attribute it maps to. Null and empty values are left out of the JSON output, unknown keys
 * are ignored on input, and the with-methods allow chained construction.
 */
package com.vmware.vidm.usergroup.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema( description = "SAML attribute which contains the user identity" )
@JsonInclude( JsonInclude.Include.NON_EMPTY )
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlIdentityAttribute {
    private String samlAttributeFormat;
    private String samlAttributeName;
    private String idmAttribute;

    /**
     * The REQUIRED mode only affects the generated API documentation. No validation annotation
     * here rejects a missing format or name.
     */
    @Schema( description = "SAML attribute format type. " +
            "See \"https://www.oasis-open.org/committees/download.php/56776/sstc-saml-core-errata-2.0-wd-07.pdf\" section 8.",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "urn:oasis:names:tc:SAML:2.0:attrname-format:basic")
    public String getSamlAttributeFormat() {
        return samlAttributeFormat;
    }

    public void setSamlAttributeFormat(String samlAttributeFormat) {
        this.samlAttributeFormat = samlAttributeFormat;
    }

    @Schema( description = "SAML attribute name containing identity",
            requiredMode = Schema.RequiredMode.REQUIRED, example = "uid" )
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

    public void setSamlAttributeName(String samlAttributeName) {
        this.samlAttributeName = samlAttributeName;
    }

    /**
     * No required mode is set, unlike the two SAML fields, so this field may be absent.
     */
    @Schema( description = "The name of the Identity Broker attribute mapped to the SAML attribute name which contains the identity information",
            example = "userName")
    public String getIdmAttribute() {
        return idmAttribute;
    }

    public void setIdmAttribute(String idmAttribute) {
        this.idmAttribute = idmAttribute;
    }

    /**
     * Each with-method calls its setter and returns this.
     */
    public SamlIdentityAttribute withSamlAttributeFormat(String samlAttributeFormat) {
        setSamlAttributeFormat(samlAttributeFormat);
        return this;
    }

    public SamlIdentityAttribute withSamlAttributeName(String samlAttributeName) {
        setSamlAttributeName(samlAttributeName);
        return this;
    }

    public SamlIdentityAttribute withIdmAttribute(String idmAttribute) {
        setIdmAttribute(idmAttribute);
        return this;
    }
}
