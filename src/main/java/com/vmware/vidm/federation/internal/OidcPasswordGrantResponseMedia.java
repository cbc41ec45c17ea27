/*
 * Response for an OIDC password grant, adding a media type and chainable wrappers over inherited
 * setters for failure message and claims.
 */
package com.vmware.vidm.federation.internal;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@Schema(description = "Represents an OIDC Password Grant Claims Response.")
public class OidcPasswordGrantResponseMedia extends AbstractInternalClaimsResponse {

  public static final String MEDIA_TYPE =
      "application/vnd.vmware.vidm.federation.oidcpasswordgrant.response+json";

  public OidcPasswordGrantResponseMedia() {
  }

  /**
   * Hands the status to the superclass constructor.
   */
  public OidcPasswordGrantResponseMedia(final Status status) {
    super(status);
  }

  public OidcPasswordGrantResponseMedia withFailureMessage(final String failureMessage) {
    setFailureMessage(failureMessage);
    return this;
  }

  /**
   * Calls the inherited setClaims and returns this so calls chain.
   */
  public OidcPasswordGrantResponseMedia withClaims(final Map<String, Object> claims) {
    setClaims(claims);
    return this;
  }

}
