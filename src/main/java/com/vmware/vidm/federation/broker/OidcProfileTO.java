/*
 * Carries the OIDC settings for federating to an external identity provider as a JSON transfer
 * object. It holds the discovery configuration URL, the client credentials, the attribute and
 * claim mappings, extra authorize and token request parameters, and the claim and attribute used
 * to identify users. Jackson reads and writes it through the annotated getters, whose
 * @JsonProperty names give the snake_case wire form. The @Schema annotations feed the OpenAPI
 * description, including the x-patching extension flags on each property. Any field may be left
 * null, and the withX methods call the matching setter and return the same instance, so a profile
 * can be built in one chained expression.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.validations.HttpUrlConstraint;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.util.Map;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so a payload with extra
 * fields still maps onto the known ones.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcProfileTO {

   /**
    * Upper bound handed to the configuration URL constraint below; being public, the same limit is
    * reachable from outside the class.
    */
   public static final int CONFIGURATION_URL_MAX_LENGTH = 300;

   private String configurationUrl;
   private String clientId;
   private String clientSecret;
   /**
    * Per the schema text, keys are broker attribute names and values are ID token claim names,
    * e.g. email -> user_email.
    */
   private Map<String, String> oidcUserAttributeMapping;
   private Map<String, String> authorizeParams;
   private Map<String, String> tokenParams;
   /**
    * Boxed, so it stays null when the JSON omits it; the schema's default of false is
    * documentation only, and nothing in this class substitutes it.
    */
   private Boolean passThroughClaims;
   private String openIdUserIdentifierAttribute;
   private String internalUserIdentifierAttribute;

   /**
    * The URL constraint receives CONFIGURATION_URL_MAX_LENGTH (300) as max and
    * idp.oidc.discovery.url.invalid as its message key. The x-patching extension marks the
    * property patchable with allow-empty false, which is metadata placed in the generated OpenAPI
    * schema.
    */
   @JsonProperty("configuration_url")
   @HttpUrlConstraint(max = CONFIGURATION_URL_MAX_LENGTH, message = "idp.oidc.discovery.url.invalid")
   @Schema(description = "Configuration url (OIDC) to discover authorize, token, issuer and "
         + "jwks endpoints.", requiredMode = RequiredMode.REQUIRED,
         example = "https://example.com/.well-known/openid-configuration",
         extensions = {@Extension(name = "x-patching", properties = {
            @ExtensionProperty(name = "patchable", value = "true"),
            @ExtensionProperty(name = "allow-empty", value = "false") }) })
   public String getConfigurationUrl() {
      return configurationUrl;
   }

   public void setConfigurationUrl(String configurationUrl) {
      this.configurationUrl = configurationUrl;
   }

   @JsonProperty("client_id")
   @Schema(description = "The external identity provider OAuth 2.0 client ID that is used by "
         + "Identity Broker to federate to the external identity provider",
         requiredMode = RequiredMode.REQUIRED, example = "my-auth-grant-client1",
         extensions = {@Extension(name = "x-patching", properties = {
            @ExtensionProperty(name = "patchable", value = "true"),
            @ExtensionProperty(name = "allow-empty", value = "false") }) })
   public String getClientId() {
      return clientId;
   }

   public void setClientId(String clientId) {
      this.clientId = clientId;
   }

   /**
    * The schema marks the secret as required and write-only; the getter itself is an ordinary
    * accessor that returns the stored value.
    */
   @JsonProperty("client_secret")
   @Schema(description = "The external identity provider OAuth 2.0 client secret",
         requiredMode = RequiredMode.REQUIRED, accessMode = AccessMode.WRITE_ONLY,
         example = "my-auth-grant-client1-secret",
         extensions = {@Extension(name = "x-patching", properties = {
            @ExtensionProperty(name = "patchable", value = "true"),
            @ExtensionProperty(name = "allow-empty", value = "false") }) })
   public String getClientSecret() {
      return clientSecret;
   }

   public void setClientSecret(String clientSecret) {
      this.clientSecret = clientSecret;
   }

   @JsonProperty("oidc_user_attribute_mapping")
   @Schema(description = "The mappings of the attribute names that are stored for "
         + "users by Identity Broker to the claims in the 3rd party Identity Provider ID token. "
         + "The keys are the Identity Broker attribute names and the values are the claims in the ID token.",
         example = "{ \"email\": \"user_email\" }",
         extensions = { @Extension(name = "x-patching", properties = {
               @ExtensionProperty(name = "patchable", value = "true") }) })
   public Map<String, String> getOidcUserAttributeMapping() {
      return oidcUserAttributeMapping;
   }

   /**
    * Stores the caller's map itself without copying, so later changes to that map are visible
    * through this object; the other map setters behave the same way.
    */
   public void setOidcUserAttributeMapping(Map<String, String> oidcUserAttributeMapping) {
      this.oidcUserAttributeMapping = oidcUserAttributeMapping;
   }

   @JsonProperty("authorize_params")
   @Schema(description = "Additional custom authorize parameters to be sent in authorize "
         + "requests to the identity provider",
         example = "{ \"param1\": \"param1_value\" }",
         extensions = { @Extension(name = "x-patching", properties = {
               @ExtensionProperty(name = "patchable", value = "true") }) })
   public Map<String, String> getAuthorizeParams() {
      return authorizeParams;
   }

   public void setAuthorizeParams(Map<String, String> authorizeParams) {
      this.authorizeParams = authorizeParams;
   }

   @JsonProperty("token_params")
   @Schema(description = "Additional custom token parameters to be sent in token request",
         example = "{ \"param1\": \"param1_value\" }",
         extensions = { @Extension(name = "x-patching", properties = {
               @ExtensionProperty(name = "patchable", value = "true") }) })
   public Map<String, String> getTokenParams() {
      return tokenParams;
   }

   public void setTokenParams(Map<String, String> tokenParams) {
      this.tokenParams = tokenParams;
   }

   @JsonProperty("pass_through_claims")
   @Schema(description = "Boolean representing if custom claims from third party ID "
         + "token should be passed through",
         defaultValue = "false", example = "false",
         extensions = { @Extension(name = "x-patching", properties = {
               @ExtensionProperty(name = "patchable", value = "true") }) })
   public Boolean isPassThroughClaims() {
      return passThroughClaims;
   }

   public void setPassThroughClaims(Boolean passThroughClaims) {
      this.passThroughClaims = passThroughClaims;
   }

   /**
    * Names the claim in the external provider's ID token that holds the user identifier, with a
    * schema default of sub; the schema describes it and internalUserIdentifierAttribute as the
    * pair used to look up a user.
    */
   @JsonProperty("open_id_user_identifier_attribute")
   @Schema(description = "The OIDC claim name that holds the user identifier used to loop up user", defaultValue = "sub", example = "sub",
           extensions = { @Extension(name = "x-patching", properties = {
              @ExtensionProperty(name = "patchable", value = "true") }) })
   public String getOpenIdUserIdentifierAttribute() {
      return openIdUserIdentifierAttribute;
   }

   public void setOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
      this.openIdUserIdentifierAttribute = openIdUserIdentifierAttribute;
   }

   @JsonProperty("internal_user_identifier_attribute")
   @Schema(description = "Name of user attribute used to look up user", defaultValue = "ExternalId", example = "ExternalId",
           extensions = { @Extension(name = "x-patching", properties = {
                 @ExtensionProperty(name = "patchable", value = "true") }) })
   public String getInternalUserIdentifierAttribute() {
      return internalUserIdentifierAttribute;
   }

   public void setInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
      this.internalUserIdentifierAttribute = internalUserIdentifierAttribute;
   }

   /**
    * Fluent setters: each one delegates to its plain setter and returns this, so new
    * OidcProfileTO().withClientId(a).withClientSecret(b) fills a single instance.
    */
   public OidcProfileTO withConfigurationUrl(String configurationUrl) {
      setConfigurationUrl(configurationUrl);
      return this;
   }

   public OidcProfileTO withClientId(String clientId) {
      setClientId(clientId);
      return this;
   }

   public OidcProfileTO withClientSecret(String clientSecret) {
      setClientSecret(clientSecret);
      return this;
   }

   public OidcProfileTO withOidcUserAttributeMapping(Map<String, String> oidcUserAttributeMapping) {
      setOidcUserAttributeMapping(oidcUserAttributeMapping);
      return this;
   }

   public OidcProfileTO withAuthorizeParams(Map<String, String> authorizeParams) {
      setAuthorizeParams(authorizeParams);
      return this;
   }

   public OidcProfileTO withPassThroughClaims(Boolean passThroughClaims) {
      setPassThroughClaims(passThroughClaims);
      return this;
   }

   public OidcProfileTO withTokenParams(Map<String, String> tokenParams) {
      setTokenParams(tokenParams);
      return this;
   }

   public OidcProfileTO withOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
      setOpenIdUserIdentifierAttribute(openIdUserIdentifierAttribute);
      return this;
   }

   public OidcProfileTO withInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
      setInternalUserIdentifierAttribute(internalUserIdentifierAttribute);
      return this;
   }

   /**
    * Delegates to Object, so equality is identity: two profiles with identical field values are
    * unequal unless they are the same instance, and hashCode matches that.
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
