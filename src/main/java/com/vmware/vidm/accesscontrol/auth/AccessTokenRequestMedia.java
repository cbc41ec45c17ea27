/*
 * Holds the fields of an OAuth 2.0 token request as a mutable bean that Jackson reads from and
 * writes to JSON, while the Swagger annotations describe it for the OpenAPI document. Each field
 * has a getter and a setter, and every field except the assertion also has a chainable with*
 * method. Five properties get snake_case JSON names from @JsonProperty on their getters, and the
 * rest keep their bean names. Incoming keys that match no declared property go into
 * profileExtensions through the any-setter, and the any-getter writes them back out flat beside
 * the declared properties.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

@Schema(name = "AccessTokenRequest", description = "Media for requesting an access token, Refresh token or an ID Token.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessTokenRequestMedia
{
  /**
   * Nothing here checks which fields are filled in. Which ones a request needs depends on
   * grantType, as the schema texts state: for example, username and password for password, and
   * code and redirectURI for authorization_code.
   */
  private GrantType grantType;
  private String clientId;
  private String username;
  private String password;
  private String domain;
  private String scope;
  private String code;
  private String redirectURI;
  private String refreshToken;
  private String assertion;
  /**
   * Starts as an empty map, so a fresh instance serializes no extra properties and the getter
   * returns non-null until the setter replaces it.
   */
  @JsonAnySetter
  private Map<String, String> profileExtensions = new HashMap<>();

  @Schema(description = "Specifies the OAuth grant type the client is making. It must be one of the grant types that are defined in the OAuth2.0 client. Identity Broker supports the following standard grant types from the OAuth specifications: `authorization_code`, `password`, `client_credentials`, and `refresh_token`. It is also supports the following extended grand types:\n- `urn:ietf:params:oauth:grant-type:jwt-bearer` for JWTs authorization\n- `urn:ietf:params:oauth:grant-type:token-exchange` for token exchange operations\n- `urn:custom:vcf:params:oauth:grant-type:api-token` for API token authentication",
          example = "\"authorization_code\"")
  @JsonProperty("grant_type")
  public GrantType getGrantType() {
    return this.grantType;
  }

  public void setGrantType(GrantType grantType) {
    this.grantType = grantType;
  }

  /**
   * Fluent form of the setter; it returns this so calls can be chained, like every with* method
   * here.
   */
  public AccessTokenRequestMedia withGrantType(GrantType grantType) {
    this.grantType = grantType;
    return this;
  }

  @Schema(description = "This is the identifier of the OAuth 2.0 client that was registered in Identity Broker.",
          example = "\"Example_AppID\"")
  @JsonProperty("client_id")
  public String getClientId() {
    return this.clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public AccessTokenRequestMedia withClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  @Schema(
      description = "The username, UTF-8 encoded. Required only when grant_type is 'password'.")
  public String getUsername() {
    return this.username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public AccessTokenRequestMedia withUsername(String username) {
    this.username = username;
    return this;
  }

  /**
   * The password is kept as a plain String for the life of the object. The getter returns it and
   * serialization writes it out like any other field.
   */
  @Schema(
      description = "The password, UTF-8 encoded. Required only when grant_type is 'password'.")
  public String getPassword() {
    return this.password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public AccessTokenRequestMedia withPassword(String password) {
    this.password = password;
    return this;
  }

  @Schema(
      description = "Specifies the user's domain. If this parameter is specified, the login screen will skip the domain selection page. This can be used when it is known that a single domain is used or the domain information can be inferred automatically (from the username for example). This is a Identity Broker optional parameter and is not in the OAuth 2.0 specification. "
  )
  public String getDomain() {
    return this.domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public AccessTokenRequestMedia withDomain(String domain) {
    this.domain = domain;
    return this;
  }

  /**
   * The scope is stored as one raw string, and no splitting on spaces or URL decoding happens
   * here.
   */
  @Schema(
      description = "Optional list of scopes separated by a space and is URL encoded. The scopes must be equivalent or a subset of the scopes defined in the OAuth2.0 client. Scopes that doesn't match any of the scopes defined in the OAuth2.0 client will be ignored. If omitted or empty, the scopes defined in the OAuth2.0 client will be used.",
          example = "\"profile\"")
  public String getScope() {
    return this.scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public AccessTokenRequestMedia withScope(String scope) {
    this.scope = scope;
    return this;
  }

  @Schema(
      description = "The authorization code received from the authorize request. Required only if the grant_type is 'authorization_code'.")
  public String getCode() {
    return this.code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public AccessTokenRequestMedia withCode(String code) {
    this.code = code;
    return this;
  }

  /**
   * The bean name is redirectURI, but the annotation makes both reading and writing use
   * redirect_uri.
   */
  @Schema(
      description = "Specifies the callback endpoint in your application that will receive the authorization code. It must match the redirect_uri defined in your OAuth2.0 client registration in Identity Broker. When sending the redirect_uri as a URL parameter it has to be URL encoded."
  )
  @JsonProperty("redirect_uri")
  public String getRedirectURI() {
    return this.redirectURI;
  }

  public void setRedirectURI(String redirectURI) {
    this.redirectURI = redirectURI;
  }

  public AccessTokenRequestMedia withRedirectURI(String redirectURI) {
    this.redirectURI = redirectURI;
    return this;
  }

  /**
   * Like grant_type, the annotation on the getter makes refresh_token the JSON name in both
   * directions.
   */
  @Schema(description = "The refresh token, which can be used to obtain new\n"
      + "access tokens using the same authorization grant.")
  @JsonProperty("refresh_token")
  public String getRefreshToken() {
    return this.refreshToken;
  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }

  public AccessTokenRequestMedia withRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
    return this;
  }

  /**
   * There is no withAssertion method, so the assertion cannot be set in a fluent chain and needs
   * setAssertion.
   */
  @Schema(description = "The assertion being used as an authorization grant."
      + "If an assertion is not valid or has expired 'invalid_grant' error code is returned.")
  public String getAssertion() {
    return assertion;
  }

  public void setAssertion(String assertion) {
    this.assertion = assertion;
  }

  /**
   * Each entry is written as a top-level property beside the declared fields, e.g.
   * {"grant_type":"password","k":"v"}. A key equal to a declared name is written a second time.
   */
  @JsonAnyGetter
  public Map<String, String> getProfileExtensions()
  {
    return this.profileExtensions;
  }

  public void setProfileExtensions(Map<String, String> profileExtensions)
  {
    // Replaces the map instead of merging into it; a null argument makes the getter return null.
    this.profileExtensions = profileExtensions;
  }

}
