/*
 * Describes which SAML attribute in an assertion carries the user identity and which broker
 * attribute it maps to, as a JSON transfer object whose snake_case names come from @JsonProperty
 * on the getters. The schema marks the format and the name as required and not allowed to be
 * empty, while idm_attribute is optional. The withX methods set a value and return the instance
 * for chaining.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

/**
 * NON_EMPTY drops null and empty-string properties when writing JSON, so an object with only the
 * name set serializes to just saml_attribute_name.
 */
@Schema(description = "SAML attribute which contains the user identity")
@JsonInclude(value = Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlIdentityAttributeTO {

   private String samlAttributeFormat;
   private String samlAttributeName;
   private String idmAttribute;

   /**
    * Expects a SAML attribute name-format URI such as the basic one in the example; the value is
    * stored exactly as given, and this class does not check it against any list of formats.
    */
   @JsonProperty("saml_attribute_format")
   @Schema(description = "SAML attribute format type. See "
         + "\"https://www.oasis-open.org/committees/download.php/56776/"
         + "sstc-saml-core-errata-2.0-wd-07.pdf\" section 8.",
         requiredMode = RequiredMode.REQUIRED,
         example = "urn:oasis:names:tc:SAML:2.0:attrname-format:basic",
         extensions = {@Extension(name = "x-patching", properties = {
               @ExtensionProperty(name = "patchable", value = "true"),
               @ExtensionProperty(name = "allow-empty", value = "false")
         })})
   public String getSamlAttributeFormat() {
      return samlAttributeFormat;
   }

   public void setSamlAttributeFormat(String samlAttributeFormat) {
      this.samlAttributeFormat = samlAttributeFormat;
   }

   @JsonProperty("saml_attribute_name")
   @Schema(description = "SAML attribute name containing identity",
         requiredMode = RequiredMode.REQUIRED,
         example = "uid",
         extensions = {@Extension(name = "x-patching", properties = {
               @ExtensionProperty(name = "patchable", value = "true"),
               @ExtensionProperty(name = "allow-empty", value = "false")
         })})
   public String getSamlAttributeName() {
      return samlAttributeName;
   }

   public void setSamlAttributeName(String samlAttributeName) {
      this.samlAttributeName = samlAttributeName;
   }

   /**
    * Unlike the two SAML fields, this one is neither required nor flagged allow-empty false in the
    * schema; when it is null or empty, NON_EMPTY leaves it out of the output.
    */
   @JsonProperty("idm_attribute")
   @Schema(description = "The name of the Identity Broker attribute mapped to the SAML attribute "
         + "name which contains the identity information", example = "userName",
         extensions = {@Extension(name = "x-patching", properties = @ExtensionProperty(
               name = "patchable", value = "true"))})
   public String getIdmAttribute() {
      return idmAttribute;
   }

   public void setIdmAttribute(String idmAttribute) {
      this.idmAttribute = idmAttribute;
   }

   /**
    * Each with method goes through the matching setter and returns this; the class has no equals
    * override, so instances compare by identity.
    */
   public SamlIdentityAttributeTO withSamlAttributeFormat(String samlAttributeFormat) {
      setSamlAttributeFormat(samlAttributeFormat);
      return this;
   }

   public SamlIdentityAttributeTO withSamlAttributeName(String samlAttributeName) {
      setSamlAttributeName(samlAttributeName);
      return this;
   }

   public SamlIdentityAttributeTO withIdmAttribute(String idmAttribute) {
      setIdmAttribute(idmAttribute);
      return this;
   }

}
