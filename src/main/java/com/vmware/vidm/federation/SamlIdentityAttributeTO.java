/*
 * Holds one mapping from a SAML attribute, identified by its format and name, to the local user
 * attribute that carries the user's identity. Jackson can build it either through the no-argument
 * constructor plus setters or through the annotated creator. Null and empty values are left out on
 * output, and unknown input properties are ignored.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nonnull;

@Schema(description = "SAML attribute element which contains the user identity")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlIdentityAttributeTO {
    private String samlAttributeFormat;
    private String samlAttributeName;
    private String idmAttribute;

    /**
     * Lets the object be built empty and then filled through the setters; all three fields start
     * as null.
     */
    public SamlIdentityAttributeTO() {
    }

    /**
     * Jackson uses this creator when reading JSON and binds each argument by its property name.
     * The Nonnull marks are annotations only and the body does no checking, so under Jackson's
     * default settings a property missing from the input arrives here as null.
     */
    @JsonCreator
    public SamlIdentityAttributeTO(@Nonnull @JsonProperty("samlAttributeFormat") final String samlAttributeFormat,
                                   @Nonnull @JsonProperty("samlAttributeName") final String samlAttributeName,
                                   @Nonnull @JsonProperty("idmAttribute") final String idmAttribute) {
        this.samlAttributeFormat = samlAttributeFormat;
        this.samlAttributeName = samlAttributeName;
        this.idmAttribute = idmAttribute;
    }

    @Schema(description = "SAML attribute format type. See https://www.oasis-open.org/committees/download.php/56776/sstc-saml-core-errata-2.0-wd-07.pdf section 8.")
    public String getSamlAttributeFormat() {
        return samlAttributeFormat;
    }

    @Schema(description = "SAML attribute name containing identity.")
    public String getSamlAttributeName() {
        return samlAttributeName;
    }

    @Schema(description = "VIDM attribute mapped to the SAML attribute name which contains the identity information")
    public String getIdmAttribute() {
        return idmAttribute;
    }

    public void setSamlAttributeFormat(String samlAttributeFormat) {
        this.samlAttributeFormat = samlAttributeFormat;
    }

    public void setSamlAttributeName(String samlAttributeName) {
        this.samlAttributeName = samlAttributeName;
    }

    public void setIdmAttribute(String idmAttribute) {
        this.idmAttribute = idmAttribute;
    }

}
