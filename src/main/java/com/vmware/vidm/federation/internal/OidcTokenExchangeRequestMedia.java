/*
 * Carries an access token, ID token, client user agent and IP address, plus a free-form context
 * map, for an OIDC token exchange. Each field has both a void setter and a with-method that
 * assigns the same field and returns this, so it can be filled bean-style or by chaining.
 */
package com.vmware.vidm.federation.internal;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

@Schema(description = "Represents a OIDC Token Exchange Request.")
public class OidcTokenExchangeRequestMedia extends AbstractMediaType {

  public static final String MEDIA_TYPE =
      "application/vnd.vmware.vidm.federation.oidctokenexchange.request+json";

  private String accessToken;
  private String idToken;
  private String userAgent;
  private String ipAddress;

  /**
   * Starts as an empty HashMap, so a fresh instance returns an empty map rather than null; only
   * the setter or with-method can make it null, which the Nullable getter allows for.
   */
  private Map<String, Object> contextParameters = new HashMap<>();

  @Schema(description = "Access Token of the OIDC Provider used to generate claims.",
      requiredMode = Schema.RequiredMode.REQUIRED)
  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(final String accessToken) {
    this.accessToken = accessToken;
  }

  @Schema(description = "IDToken of the OIDC Provider used to generate claims.",
      requiredMode = Schema.RequiredMode.REQUIRED)
  public String getIdToken() {
    return idToken;
  }

  public void setIdToken(final String idToken) {
    this.idToken = idToken;
  }

  @Schema(description = "User agent used by the client when providing the access/refresh token.",
      requiredMode = Schema.RequiredMode.REQUIRED)
  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(final String userAgent) {
    this.userAgent = userAgent;
  }

  /**
   * Per the schema, this is the client address taken from the x-forwarded-for header.
   */
  @Schema(description = "x-forwarded-for IP Address of the client where the requested originated.",
      requiredMode = Schema.RequiredMode.REQUIRED)
  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(final String ipAddress) {
    this.ipAddress = ipAddress;
  }

  /**
   * Values are Objects, so entries such as the boolean in the example keep their type instead of
   * being strings.
   */
  @Schema(description = "Additional contextual information for processing the request. " +
      "For example, to provide if the the request is for WS1C based authentication.",
      example = "{ \"vcsauth\": true }")
  @Nullable
  public Map<String, Object> getContextParameters() {
    return contextParameters;
  }

  /**
   * Replaces the map reference instead of merging; any entries in the previous map are dropped
   * from this request, and the passed map is kept uncopied.
   */
  public void setContextParameters(Map<String, Object> contextParameters) {
    this.contextParameters = contextParameters;
  }

  public OidcTokenExchangeRequestMedia withAccessToken(final String accessToken) {
    this.accessToken = accessToken;
    return this;
  }

  public OidcTokenExchangeRequestMedia withIdToken(final String idToken) {
    this.idToken = idToken;
    return this;
  }

  public OidcTokenExchangeRequestMedia withUserAgent(final String userAgent) {
    this.userAgent = userAgent;
    return this;
  }

  public OidcTokenExchangeRequestMedia withIpAddress(final String ipAddress) {
    this.ipAddress = ipAddress;
    return this;
  }

  public OidcTokenExchangeRequestMedia withContextParameters(Map<String, Object> contextParameters) {
    this.contextParameters = contextParameters;
    return this;
  }
}
