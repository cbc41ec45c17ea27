/*
 * Holds a SAML attribute name and format plus the internal attribute it is mapped to, as a Jackson
 * bean with short keys and chained with-methods. Name and format must not be blank, while the
 * mapped attribute is optional.
 */
package com.vmware.vidm.federation.datastore.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlIdentityInfo {

    private String samlAttributeFormat;
    private String samlAttributeName;
    private String idmAttribute;

    @NotBlank(message="idp.saml.attribute.format.required")
    @JsonProperty("saf")
    public String getSamlAttributeFormat() {
        return samlAttributeFormat;
    }

    public void setSamlAttributeFormat(String samlAttributeFormat) {
        this.samlAttributeFormat = samlAttributeFormat;
    }

    @NotBlank(message="idp.saml.attribute.name.required")
    @JsonProperty("saa")
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

    public void setSamlAttributeName(String samlAttributeName) {
        this.samlAttributeName = samlAttributeName;
    }

    @JsonProperty("ia")
    public String getIdmAttribute() {
        return idmAttribute;
    }

    public void setIdmAttribute(String idmAttribute) {
        this.idmAttribute = idmAttribute;
    }

    public SamlIdentityInfo withSamlAttributeFormat(String samlAttributeFormat) {
        setSamlAttributeFormat(samlAttributeFormat);
        return this;
    }

    public SamlIdentityInfo withSamlAttributeName(String samlAttributeName) {
        setSamlAttributeName(samlAttributeName);
        return this;
    }

    public SamlIdentityInfo withIdmAttribute(String idmAttribute) {
        setIdmAttribute(idmAttribute);
        return this;
    }

    /**
     * Because the left operand is a String, '{' is appended as a character, not as its numeric
     * code. Null fields print as "null": name email, format f and no mapping give
     * SamlIdentityInfo{Name:email, Format:f, Mapped-To:null}.
     */
    @Override public String toString() {
        return "SamlIdentityInfo" + '{' + "Name:" + samlAttributeName + ", Format:" + samlAttributeFormat
                + ", Mapped-To:" + idmAttribute + '}';
    }
}
