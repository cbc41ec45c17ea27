/*
 * Describes an OIDC identity provider for JSON exchange, adding endpoints, client credentials,
 * claim mappings and extra request parameters to the fields held by IdentityProviderMedia. Each
 * property has a plain getter and setter, and each with method routes through a setter of this
 * class or of the superclass, then returns this so a configuration can be built in one chain. The
 * three map properties start as empty HashMaps, so a fresh instance returns empty maps rather than
 * null until a setter replaces them. Unknown JSON properties are ignored when reading.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Schema(description = "Represents an OIDC IdentityProvider.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcIdentityProviderMedia extends IdentityProviderMedia {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";

    // OIDC config endpoint to discover authorize, token, issuer and jwks endpoints.
    // When the config endpoint is not specified, the following fields authorizationUrl, tokenUrl, issuerUrl and jwksUrl are required
    private String configurationUrl;
    // URL of the OIDC Provider's OAuth 2.0 Authorization Endpoint
    private String authorizationUrl;
    // URL of the OIDC provider's OAuth 2.0 Token Endpoint
    private String tokenUrl;
    // Issuer url which must exactly match the value of iss in the ID Token
    private String issuerUrl;
    // URL of the OIDC provider's JSON Web Key Set [JWK] document
    private String jwksUrl;
    // The OAuth2 client ID
    private String clientId;
    // The OAuth2 client secret
    private String clientSecret = "";
    // The user identifier to get from ID Token claims, documented default is "sub"
    private String openIdUserIdentifierAttribute;
    // The user attribute to map on WS1 Access side, documented default is "ExternalId"
    private String internalUserIdentifierAttribute;
    // UUID of rule set with permissions, only for JIT users.
    private UUID jitUserRuleSetId;
    // External Org Identifier
    private String externalOrgIdentifier;
    // vDIM OIDC user attribute to ID token claim mappings, used when JIT user is created or updated.
    // If mappings contains "group" attribute, group memberships will be extracted from specified claim. Group membership claim has to be string array.
    private Map<String, String> oidcUserAttributeMapping = new HashMap<>();
    // Whether custom ID token claims can be passed through from the OIDC IDP
    private Boolean passThroughClaims;
    // Additional authorize params to be sent in authorize request
    private Map<String, String> authorizeParams = new HashMap<>();
    // Additional token params to be sent in token request
    private Map<String, String> tokenParams = new HashMap<>();
    /**
     * A LocalDateTime carries no zone or offset, so this value is a wall-clock time and does not
     * name an instant by itself.
     */
    private LocalDateTime validUntilDate;


    /**
     * Leaves every field declared here at its initializer, so the three maps start empty; Jackson
     * can use this constructor before filling properties through setters.
     */
    public OidcIdentityProviderMedia() {
    }

    /**
     * Passes identity, name, type and auth-type list to IdentityProviderMedia; the OIDC fields
     * stay at their initial values and must be set afterwards through setters or with methods.
     */
    public OidcIdentityProviderMedia(UUID idpId, String idpName, IdPTypeTO idpType, List<IdPAuthTypeTO> authTypeList) {
        super(idpId, idpName, idpType, authTypeList);
    }

    /**
     * The rule that the four endpoint URLs be given when this one is absent is stated in
     * documentation only here; the getter returns the stored value, possibly null.
     */
    @Schema(description = "OIDC config endpoint to discover authorize, token, issuer and jwks endpoints. When the config endpoint is not specified, the following fields authorizationUrl, tokenUrl, issuerUrl and jwksUrl are required")
    public String getConfigurationUrl() {
        return configurationUrl;
    }

    public void setConfigurationUrl(String configurationUrl) {
        this.configurationUrl = configurationUrl;
    }

    @Schema(description = "URL of the OIDC provider's OAuth 2.0 Authorization Endpoint")
    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    @Schema(description = "URL of the OIDC provider's OAuth 2.0 Token Endpoint ")
    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    @Schema(description = "Issuer url which must exactly match the value of iss in the ID Token")
    public String getIssuerUrl() {
        return issuerUrl;
    }

    public void setIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
    }

    @Schema(description = "URL of the OIDC provider's JSON Web Key Set [JWK] document")
    public String getJwksUrl() {
        return jwksUrl;
    }

    public void setJwksUrl(String jwksUrl) {
        this.jwksUrl = jwksUrl;
    }

    /**
     * Marked required in the schema only; the field starts null and the getter returns null until
     * a client ID is set.
     */
    @Schema(description = "The OAuth2 client ID", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Schema(description = "The OAuth2 client secret", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Schema(description = "The user identifier to get from ID Token claims", defaultValue = "sub")
    public String getOpenIdUserIdentifierAttribute() {
        return openIdUserIdentifierAttribute;
    }

    public void setOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
        this.openIdUserIdentifierAttribute = openIdUserIdentifierAttribute;
    }

    @Schema(description = "The user attribute to map on WS1 Access side", defaultValue = "ExternalId")
    public String getInternalUserIdentifierAttribute() {
        return internalUserIdentifierAttribute;
    }

    public void setInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        this.internalUserIdentifierAttribute = internalUserIdentifierAttribute;
    }

    @Schema(description = "UUID of rule set with permissions, only for JIT users.")
    public UUID getJitUserRuleSetId() {
        return jitUserRuleSetId;
    }

    public void setJitUserRuleSetId(UUID jitUserRuleSetId) {
        this.jitUserRuleSetId = jitUserRuleSetId;
    }

    /**
     * READ_ONLY marks the property in the generated schema as appearing only in responses; the
     * public setter still lets Java code assign it.
     */
    @Schema(description = "External Org Identifier", accessMode = Schema.AccessMode.READ_ONLY)
    public String getExternalOrgIdentifier() {
        return externalOrgIdentifier;
    }

    public void setExternalOrgIdentifier(String externalOrgIdentifier) {
        this.externalOrgIdentifier = externalOrgIdentifier;
    }

    @Schema(description = "vDIM OIDC user attribute to ID token claim mappings, used when JIT user is created or updated. If mappings contains \"group\" attribute, group memberships will be extracted from specified claim. Group membership claim has to be string array.")
    public Map<String, String> getOidcUserAttributeMapping() {
        // Returns the live map, not a copy, so callers that add entries change this object's
        // mappings directly; the same holds for getAuthorizeParams and getTokenParams.
        return oidcUserAttributeMapping;
    }

    public void setOidcUserAttributeMapping(Map<String, String> oidcUserAttributeMapping) {
        // Stores the given reference without copying; passing null replaces the initial empty map,
        // after which the getter returns null.
        this.oidcUserAttributeMapping = oidcUserAttributeMapping;
    }

    @Schema(description = "Pass through ID token custom claims coming from 3rd party OIDC IDP")
    public Boolean isPassThroughClaims() {
        return passThroughClaims;
    }

    public void setPassThroughClaims(Boolean passThroughClaims) {
        this.passThroughClaims = passThroughClaims;
    }

    @Schema(description = "Additional custom authorize parameters to be sent in authorize request")
    public Map<String, String> getAuthorizeParams() {
        return authorizeParams;
    }

    public void setAuthorizeParams(Map<String, String> authorizeParams) {
        this.authorizeParams = authorizeParams;
    }

    @Schema(description = "Additional custom token parameters to be sent in token request")
    public Map<String, String> getTokenParams() {
        return tokenParams;
    }

    public void setTokenParams(Map<String, String> tokenParams) {
        this.tokenParams = tokenParams;
    }

    @Schema(description = "Date and time until the IDP can be used")
    public LocalDateTime getValidUntilDate() {
        return validUntilDate;
    }

    public void setValidUntilDate(LocalDateTime validUntilDate) {
        this.validUntilDate = validUntilDate;
    }

    /**
     * Routes through setValidUntilDate, so an override of that setter in a subclass also applies
     * to the chained form.
     */
    public OidcIdentityProviderMedia withValidUntilDate(
        final LocalDateTime validUntilDate) {
        this.setValidUntilDate(validUntilDate);
        return this;
    }

    /**
     * Writes the directory list into IdentityProviderMedia through its setter and returns this
     * subclass type, so the chain can continue with OIDC-specific with methods.
     */
    public OidcIdentityProviderMedia withDirectoryList(
            final List<UUID> directoryList) {
        super.setDirectoryList(directoryList);
        return this;
    }

    public OidcIdentityProviderMedia withOrgNetworkList(
            final List<UUID> orgNetworkList) {
        super.setOrgNetworkList(orgNetworkList);
        return this;
    }

    public OidcIdentityProviderMedia withConfigurationUrl(final String configurationUrl) {
        this.setConfigurationUrl(configurationUrl);
        return this;
    }

    public OidcIdentityProviderMedia withAuthorizationUrl(final String authorizationUrl) {
        this.setAuthorizationUrl(authorizationUrl);
        return this;
    }

    public OidcIdentityProviderMedia withTokenUrl(final String tokenUrl) {
        this.setTokenUrl(tokenUrl);
        return this;
    }

    public OidcIdentityProviderMedia withIssuerUrl(final String issuerUrl) {
        this.setIssuerUrl(issuerUrl);
        return this;
    }

    public OidcIdentityProviderMedia withJwksUrl(final String jwksUrl) {
        this.setJwksUrl(jwksUrl);
        return this;
    }

    public OidcIdentityProviderMedia withClientId(final String clientId) {
        this.setClientId(clientId);
        return this;
    }

    public OidcIdentityProviderMedia withClientSecret(final String clientSecret) {
        this.setClientSecret(clientSecret);
        return this;
    }

    public OidcIdentityProviderMedia withOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
        this.setOpenIdUserIdentifierAttribute(openIdUserIdentifierAttribute);
        return this;
    }

    public OidcIdentityProviderMedia withInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        this.setInternalUserIdentifierAttribute(internalUserIdentifierAttribute);
        return this;
    }

    public OidcIdentityProviderMedia withJitUserRuleSetId(UUID jitUserRuleSetId) {
        this.setJitUserRuleSetId(jitUserRuleSetId);
        return this;
    }

    public OidcIdentityProviderMedia withExternalOrgIdentifier(String externalOrgIdentifier) {
        this.setExternalOrgIdentifier(externalOrgIdentifier);
        return this;
    }

    /**
     * Takes a primitive boolean, so a chained call must give an explicit true or false and cannot
     * pass null.
     */
    public OidcIdentityProviderMedia withJitEnabled(boolean jitEnabled) {
        super.setJitEnabled(jitEnabled);
        return this;
    }

    public OidcIdentityProviderMedia withOidcUserAttributeMapping(
        final Map<String, String> oidcUserAttributeMapping) {
        this.setOidcUserAttributeMapping(oidcUserAttributeMapping);
        return this;
    }

    /**
     * setLabel is inherited rather than declared in this class, so the label lives in the
     * superclass; this method only gives the call a return type that keeps the chain on this
     * class.
     */
    public OidcIdentityProviderMedia withLabel(final String label) {
        this.setLabel(label);
        return this;
    }


    /**
     * Accepts null, which returns the flag to its unset state so isPassThroughClaims yields null
     * again.
     */
    public OidcIdentityProviderMedia withPassThroughClaims(Boolean passThroughClaims) {
       this.setPassThroughClaims(passThroughClaims);
       return this;
    }

    /**
     * Replaces the authorize-parameter map wholesale, so entries previously put into the map
     * returned by getAuthorizeParams are no longer part of this object.
     */
    public OidcIdentityProviderMedia withAuthorizeParams(final Map<String, String> authorizeParams) {
        this.setAuthorizeParams(authorizeParams);
        return this;
    }

    public OidcIdentityProviderMedia withTokenParams(final Map<String, String> tokenParams) {
        this.setTokenParams(tokenParams);
        return this;
    }

    public OidcIdentityProviderMedia withJitDefaultDomain(final String jitDefaultDomain) {
        this.setJitDefaultDomain(jitDefaultDomain);
        return this;
    }

    /**
     * Delegates to IdentityProviderMedia, so none of the OIDC fields declared here, including the
     * URLs and maps, are compared or hashed by this class's own code.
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
