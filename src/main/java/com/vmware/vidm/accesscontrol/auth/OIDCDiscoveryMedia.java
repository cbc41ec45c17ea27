/*
 * Models the provider metadata document a client fetches to discover an OpenID Connect provider's
 * endpoints and capabilities. It is mapped to JSON through Jackson and described for API docs
 * through Swagger annotations. The public constructor fills the issuer, the authorization, token
 * and key-set endpoints, and the signing algorithms. Optional endpoints, claims and scopes are
 * added afterwards through setters or chained with-methods. Three capability lists start with
 * fixed defaults, and the snake_case JSON names come from @JsonProperty on each getter rather than
 * from the Java field names.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.List;

/**
 * Unknown properties are skipped when reading JSON, so a document carrying fields not modeled here
 * still deserializes instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "OIDCDiscovery", description = "The OpenID configuration document as defined by the specification: http://openid.net/specs/openid-connect-discovery-1_0.html#ProviderMetadata")
public class OIDCDiscoveryMedia {

    private String issuer;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String jwksURI;

    /**
     * Arrays.asList gives fixed-size lists: setting an element works, but adding or removing
     * throws UnsupportedOperationException. To change these defaults, replace the whole list via
     * the setter. The getter returns the field itself, so changes made through it alter this
     * object's list.
     */
    private List<String> subjectTypesSupported = Arrays.asList("public");

    private List<String> responseTypesSupported = Arrays.asList("code", "id_token token", "id_token", "code token", "code id_token", "code id_token token");

    /**
     * Left null by the protected constructor; only the public constructor or the setter fills it.
     */
    private List<String> idTokenSigningAlgorithmValuesSupported;

    private List<String> tokenEndpointAuthMethodsSupported = Arrays.asList("client_secret_basic", "client_secret_post");

    private String userInfoEndpoint;
    private String endSessionEndpoint;

    /**
     * Claims, scopes and the optional endpoints below stay null until a setter or with-method
     * supplies them.
     */
    private List<String> claimsSupported;

    private List<String> scopesSupported;

    private String revocationEndpoint;

    private String apiTokenGenerationUIEndpoint;

    /**
     * No-argument constructor for code that builds the object and then calls setters, as Jackson
     * can when reading JSON. Being protected, it leaves code outside the package and subclasses to
     * use the public constructor.
     */
    protected OIDCDiscoveryMedia() {
    }

    /**
     * The jwksEndpoint argument is stored as jwksURI. The list argument is kept as passed, not
     * copied, so later changes by the caller show through here.
     */
    public OIDCDiscoveryMedia(String issuer, String authorizationEndpoint, String tokenEndpoint, String jwksEndpoint, List<String> idTokenSigningAlgs) {
        this.issuer = issuer;
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.jwksURI = jwksEndpoint;
        this.idTokenSigningAlgorithmValuesSupported = idTokenSigningAlgs;
    }

    @Schema(description = "The identifier of the token\'s issuer. This is identical to the \'iss\' Claim value in ID tokens.", requiredMode = Schema.RequiredMode.REQUIRED, example = "\"https://tenant.identity.example/acs\"")
    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    @Schema(description = "The URL of the OAuth 2.0 Authorization endpoint", requiredMode = Schema.RequiredMode.REQUIRED, example = "\"https://tenant.identity.example/acs/authorize\"")
    @JsonProperty("authorization_endpoint")
    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public void setAuthorizationEndpoint(String authorizationEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
    }

    @Schema(description = "The URL of the OAuth 2.0 Token endpoint", requiredMode = Schema.RequiredMode.REQUIRED, example = "\"https://tenant.identity.example/acs/token\"")
    @JsonProperty("token_endpoint")
    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    @Schema(description = "The URL of the user info endpoint", example = "\"https://tenant.identity.example/acs/userinfo\"")
    @JsonProperty("userinfo_endpoint")
    public String getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        this.userInfoEndpoint = userInfoEndpoint;
    }

    @Schema(description = "The URL at the OP to which an RP can perform a redirect to request that the end-user be logged out at the OP", requiredMode = Schema.RequiredMode.NOT_REQUIRED, example = "\"https://tenant.identity.example/post_logout\"")
    @JsonProperty("end_session_endpoint")
    public String getEndSessionEndpoint() {
        return endSessionEndpoint;
    }

    public void setEndSessionEndpoint(String endSessionEndpoint) {
        this.endSessionEndpoint = endSessionEndpoint;
    }

    /**
     * Chained variant of the setter that returns this, so optional endpoints can follow the
     * constructor, e.g. new
     * OIDCDiscoveryMedia(...).withUserInfoEndpoint(u).withEndSessionEndpoint(e).
     */
    public OIDCDiscoveryMedia withUserInfoEndpoint(String userInfoEndpoint) {
        this.userInfoEndpoint = userInfoEndpoint;
        return this;
    }

    public OIDCDiscoveryMedia withEndSessionEndpoint(String endSessionEndpoint) {
        this.endSessionEndpoint = endSessionEndpoint;
        return this;
    }

    /**
     * Bean naming would call this property jwksURI; the annotation renames it to jwks_uri, the key
     * used in the discovery document.
     */
    @Schema(description = "The URL of JSON Web Key Set document", requiredMode = Schema.RequiredMode.REQUIRED, example = "\"https://tenant.identity.example/SAAS/API/1.0/REST/auth/token?attribute=publicKey&format=jwks\"")
    @JsonProperty("jwks_uri")
    public String getJwksURI() {
        return jwksURI;
    }

    public void setJwksURI(String jwksURI) {
        this.jwksURI = jwksURI;
    }

    @Schema(description = "A list of the OAuth 2.0 scope values that Identity Broker supports")
    @JsonProperty("scopes_supported")
    public List<String> getScopesSupported() {
        return scopesSupported;
    }

    public void setScopesSupported(List<String> scopesSupported) {
        this.scopesSupported = scopesSupported;
    }

    public OIDCDiscoveryMedia withScopesSupported(List<String> scopesSupported) {
        this.scopesSupported = scopesSupported;
        return this;
    }

    /**
     * The ArraySchema only documents each element as one of pairwise or public for the API
     * description; the default list holds just public.
     */
    @ArraySchema(schema = @Schema(allowableValues = {"pairwise", "public"}),
            arraySchema = @Schema(description = "A list of the Subject identifier types that Identity Broker supports", requiredMode = Schema.RequiredMode.REQUIRED))
    @JsonProperty("subject_types_supported")
    public List<String> getSubjectTypesSupported() {
        return subjectTypesSupported;
    }

    public void setSubjectTypesSupported(List<String> subjectTypesSupported) {
        this.subjectTypesSupported = subjectTypesSupported;
    }

    @Schema(description = "A list of the OAuth 2.0 response_type values that Identity Broker supports", requiredMode = Schema.RequiredMode.REQUIRED)
    @JsonProperty("response_types_supported")
    public List<String> getResponseTypesSupported() {
        return responseTypesSupported;
    }

    public void setResponseTypesSupported(List<String> responseTypesSupported) {
        this.responseTypesSupported = responseTypesSupported;
    }

    @Schema(description = "A list of the JWS signing algorithms supported for the ID Token to encode the Claims in a JWT", requiredMode = Schema.RequiredMode.REQUIRED)
    @JsonProperty("id_token_signing_alg_values_supported")
    public List<String> getIdTokenSigningAlgorithmValuesSupported() {
        return idTokenSigningAlgorithmValuesSupported;
    }

    public void setIdTokenSigningAlgorithmValuesSupported(List<String> idTokenSigningAlgorithmValuesSupported) {
        this.idTokenSigningAlgorithmValuesSupported = idTokenSigningAlgorithmValuesSupported;
    }

    @Schema(description = "A list of the claims Identity Broker may be able to supply values for. Note that for privacy or other reasons, this might not be an exhaustive list.")
    @JsonProperty("claims_supported")
    public List<String> getClaimsSupported() {
        return claimsSupported;
    }

    public void setClaimsSupported(List<String> claimsSupported) {
        this.claimsSupported = claimsSupported;
    }

    public OIDCDiscoveryMedia withClaimsSupported(List<String> claimsSupported) {
        this.claimsSupported = claimsSupported;
        return this;
    }

    @Schema(description = "A list of the auth methods supported by OAuth 2.0 token endpoint")
    @JsonProperty("token_endpoint_auth_methods_supported")
    public List<String> getTokenEndpointAuthMethodsSupported() {
        return tokenEndpointAuthMethodsSupported;
    }

    public void setTokenEndpointAuthMethodsSupported(List<String> tokenEndpointAuthMethodsSupported) {
        this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
    }

    @Schema(description = "The URL of the OAuth 2.0 revocation endpoint")
    @JsonProperty("revocation_endpoint")
    public String getRevocationEndpoint() {
        return revocationEndpoint;
    }

    public void setRevocationEndpoint(String revocationEndpoint) {
        this.revocationEndpoint = revocationEndpoint;
    }

    public OIDCDiscoveryMedia withRevocationEndpoint(String revocationEndpoint) {
        this.revocationEndpoint = revocationEndpoint;
        return this;
    }

    @Schema(description = "The URL of the Identity Service UI to generate API Tokens.", example = "\"https://tenant.identity.example/vidb/ui\"")
    @JsonProperty("api_token_generation_ui_endpoint")
    public String getApiTokenGenerationUIEndpoint() {
        return apiTokenGenerationUIEndpoint;
    }

    public void setApiTokenGenerationUIEndpoint(String apiTokenGenerationUIEndpoint) {
        this.apiTokenGenerationUIEndpoint = apiTokenGenerationUIEndpoint;
    }

    /**
     * Same as setApiTokenGenerationUIEndpoint but returns this for chaining; the differing
     * parameter name has no effect on the JSON key.
     */
    public OIDCDiscoveryMedia withApiTokenGenerationUIEndpoint(String uiTokenGeneration) {
        this.apiTokenGenerationUIEndpoint = uiTokenGeneration;
        return this;
    }
}
