/*
 * Response for an OIDC token exchange, adding a media type and chainable wrappers over inherited
 * setters for claims and failure message.
 */
package com.vmware.vidm.federation.internal;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@Schema(description = "Represents a Oidc Token Exchange Response.")
public class OidcTokenExchangeResponseMedia extends AbstractInternalClaimsResponse {

  public static final String MEDIA_TYPE =
      "application/vnd.vmware.vidm.federation.oidctokenexchange.response+json";

  public OidcTokenExchangeResponseMedia() {
  }

  /**
   * Hands the status to the superclass constructor.
   */
  public OidcTokenExchangeResponseMedia(final Status status) {
    super(status);
  }

  public OidcTokenExchangeResponseMedia withClaims(final Map<String, Object> claims) {
    setClaims(claims);
    return this;
  }

  /**
   * Calls the inherited setFailureMessage and returns this so calls chain.
   */
  public OidcTokenExchangeResponseMedia withFailureMessage(final String failureMessage) {
    setFailureMessage(failureMessage);
    return this;
  }

}
