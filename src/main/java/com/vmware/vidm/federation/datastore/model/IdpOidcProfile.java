/*
 * Holds the OIDC settings of an identity provider as a mutable bean that Jackson maps to JSON
 * under short property keys and that Bean Validation checks through annotations on its getters.
 * Fields are filled either by the plain setters or by the with-methods, which call the same
 * setters and return this so a profile can be built in one chained expression. Only the URL
 * getters and the client id carry constraints; every other field is accepted as given. Unknown
 * JSON keys are ignored when reading.
 */
package com.vmware.vidm.federation.datastore.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.hibernate.validator.constraints.URL;

/**
 * Represents the OIDC specific configurations
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdpOidcProfile {

    private String openIdUserIdentifierAttribute;
    private String internalUserIdentifierAttribute;
    private String configurationUrl;
    private String authorizationUrl;
    private String tokenUrl;
    private String issuerUrl;
    private String jwksUrl;
    private String userinfoUrl;
    private String clientId;
    private String clientSecret;
    private String externalOrgIdentifier;
    /**
     * A primitive, so it reads false when never set or when the key is absent from JSON.
     */
    private boolean allowAdminsOnly;
    private UUID jitUserRuleSetId;
    /**
     * The three maps start out empty, so their getters return a non-null map until a setter call
     * or a JSON null replaces them.
     */
    private Map<String, String> oidcUserAttributeMapping = new HashMap<>();
    /**
     * A wrapper Boolean, so an unset value reads as null rather than false, and callers that unbox
     * it must handle null.
     */
    private Boolean passThroughClaims;
    private Map<String, String> authorizeParams = new HashMap<>();
    private Map<String, String> tokenParams = new HashMap<>();

    /**
     * The key given here and on every other getter is the stored JSON name. Renaming one means
     * JSON written under the old key is silently skipped on read, because unknown properties are
     * ignored, and the field keeps its default.
     */
    @JsonProperty("oui")
    public String getOpenIdUserIdentifierAttribute() {
        return openIdUserIdentifierAttribute;
    }

    public void setOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
        this.openIdUserIdentifierAttribute = openIdUserIdentifierAttribute;
    }

    @JsonProperty("iui")
    public String getInternalUserIdentifierAttribute() {
        return internalUserIdentifierAttribute;
    }

    public void setInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        this.internalUserIdentifierAttribute = internalUserIdentifierAttribute;
    }

    @URL(message="idp.oidc.discovery.url.invalid")
    @JsonProperty("ocu")
    public String getConfigurationUrl() {
        return configurationUrl;
    }

    public void setConfigurationUrl(String configurationUrl) {
        this.configurationUrl = configurationUrl;
    }

    @URL(message="idp.oidc.authorization.url.invalid")
    @JsonProperty("oau")
    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    @URL(message="idp.oidc.token.url.invalid")
    @JsonProperty("otu")
    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    @URL(message="idp.oidc.issuer.url.invalid")
    @JsonProperty("oiu")
    public String getIssuerUrl() {
        return issuerUrl;
    }

    public void setIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
    }

    @URL(message="idp.oidc.jwks.url.invalid")
    @JsonProperty("oju")
    public String getJwksUrl() {
        return jwksUrl;
    }

    public void setJwksUrl(String jwksUrl) {
        this.jwksUrl = jwksUrl;
    }

    @URL(message="idp.oidc.userinfo.url.invalid")
    @JsonProperty("ouiu")
    public String getUserinfoUrl() {
        return userinfoUrl;
    }

    public void setUserinfoUrl(String userinfoUrl) {
        this.userinfoUrl = userinfoUrl;
    }

    @NotBlank(message="idp.oidc.clientId.required")
    @JsonProperty("cid")
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @JsonProperty("cs")
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @JsonProperty("eoi")
    public String getExternalOrgIdentifier() {
        return externalOrgIdentifier;
    }

    public void setExternalOrgIdentifier(String externalOrgIdentifier) {
        this.externalOrgIdentifier = externalOrgIdentifier;
    }

    @JsonProperty("ouam")
    public Map<String,String> getOidcUserAttributeMapping() {
        return oidcUserAttributeMapping;
    }

    /**
     * Stores the caller's map reference as is. Later changes to that map therefore show through
     * this profile, and passing null makes the getter return null instead of an empty map.
     */
    public void setOidcUserAttributeMapping(Map<String,String> oidcUserAttributeMapping) {
        this.oidcUserAttributeMapping = oidcUserAttributeMapping;
    }

    @JsonProperty("oaa")
    public boolean isAllowAdminsOnly() { return allowAdminsOnly; }

    public void setAllowAdminsOnly(boolean allowAdminsOnly) {
        this.allowAdminsOnly = allowAdminsOnly;
    }

    @JsonProperty("ojri")
    public UUID getJitUserRuleSetId() {
        return jitUserRuleSetId;
    }

    public void setJitUserRuleSetId(UUID jitUserRuleSetId) {
        this.jitUserRuleSetId = jitUserRuleSetId;
    }

    @JsonProperty("optc")
    public Boolean isPassThroughClaims() {
        return passThroughClaims;
    }

    public void setPassThroughClaims(Boolean passThroughClaims) {
        this.passThroughClaims = passThroughClaims;
    }

    @JsonProperty("oap")
    public Map<String, String> getAuthorizeParams() { return authorizeParams; }

    public void setAuthorizeParams(Map<String, String> authorizeParams) { this.authorizeParams = authorizeParams; }

    @JsonProperty("otp")
    public Map<String, String> getTokenParams() { return tokenParams; }

    public void setTokenParams(Map<String, String> tokenParams) { this.tokenParams = tokenParams; }


    /**
     * Each with-method delegates to its setter and returns this, so new
     * IdpOidcProfile().withClientId("a").withTokenUrl(u) sets both fields on one instance. No
     * validation runs on this path; constraints are checked only when a validator is applied to
     * the object.
     */
    public IdpOidcProfile withClientId(String clientId) {
        setClientId(clientId);
        return this;
    }

    public IdpOidcProfile withClientSecret(String clientSecret) {
        setClientSecret(clientSecret);
        return this;
    }

    /**
     * The argument lands in configurationUrl, so it is serialized and validated exactly as
     * getConfigurationUrl describes.
     */
    public IdpOidcProfile withConfigurationUrl(String discoveryUrl) {
        setConfigurationUrl(discoveryUrl);
        return this;
    }

    public IdpOidcProfile withAuthorizationUrl(String authorizationUrl) {
        setAuthorizationUrl(authorizationUrl);
        return this;
    }

    public IdpOidcProfile withTokenUrl(String tokenUrl) {
        setTokenUrl(tokenUrl);
        return this;
    }

    public IdpOidcProfile withIssuerUrl(String issuerUrl) {
        setIssuerUrl(issuerUrl);
        return this;
    }

    public IdpOidcProfile withJwksUrl(String jwksUrl) {
        setJwksUrl(jwksUrl);
        return this;
    }

    public IdpOidcProfile withUserinfoUrl(String userinfoUrl) {
        setUserinfoUrl(userinfoUrl);
        return this;
    }

    public IdpOidcProfile withOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
        setOpenIdUserIdentifierAttribute(openIdUserIdentifierAttribute);
        return this;
    }

    public IdpOidcProfile withInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        setInternalUserIdentifierAttribute(internalUserIdentifierAttribute);
        return this;
    }

    public IdpOidcProfile withAllowAdminsOnly(boolean allowAdminsOnly) {
        setAllowAdminsOnly(allowAdminsOnly);
        return this;
    }

    public IdpOidcProfile withJitUserRuleSetId(UUID jitUserRuleSetId) {
        setJitUserRuleSetId(jitUserRuleSetId);
        return this;
    }

    public IdpOidcProfile withExternalOrgIdentifier(String externalOrgIdentifier){
        setExternalOrgIdentifier(externalOrgIdentifier);
        return this;
    }

    public IdpOidcProfile withOidcUserAttributeMapping(Map<String,String> oidcUserAttributeMapping){
        setOidcUserAttributeMapping(oidcUserAttributeMapping);
        return this;
    }

    public IdpOidcProfile withPassThroughClaims(Boolean passThroughClaims) {
        setPassThroughClaims(passThroughClaims);
        return this;
    }

    public IdpOidcProfile withAuthorizeParams(Map<String, String> authorizeParams) {
        setAuthorizeParams(authorizeParams);
        return this;
    }

    public IdpOidcProfile withTokenParams(Map<String, String> tokenParams) {
        setTokenParams(tokenParams);
        return this;
    }
}
