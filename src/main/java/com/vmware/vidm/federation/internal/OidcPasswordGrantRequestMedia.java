/*
 * Holds the username and password sent in an OIDC password grant request, with a media type string
 * and fluent with-methods that set a field and return this.
 */
package com.vmware.vidm.federation.internal;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents an OIDC Password Grant Claims Request.")
public class OidcPasswordGrantRequestMedia extends AbstractMediaType {

  /**
   * Vendor media type naming this request body format.
   */
  public static final String MEDIA_TYPE =
      "application/vnd.vmware.vidm.federation.oidcpasswordgrant.request+json";

  private String username;
  private String password;

  /**
   * Leaves both fields null; the with-methods fill them afterwards.
   */
  public OidcPasswordGrantRequestMedia() {}

  public OidcPasswordGrantRequestMedia(final String username, final String password) {
    this.username = username;
    this.password = password;
  }

  /**
   * Required only in the API schema; the class itself accepts and returns null.
   */
  @Schema(description = "username used to authenticate the user", requiredMode = Schema.RequiredMode.REQUIRED)
  public String getUsername() {
    return username;
  }

  public OidcPasswordGrantRequestMedia withUsername(final String username) {
    this.username = username;
    return this;
  }

  @Schema(description = "password used to authenticate the user", requiredMode = Schema.RequiredMode.REQUIRED)
  public String getPassword() {
    return password;
  }

  public OidcPasswordGrantRequestMedia withPassword(final String password) {
    this.password = password;
    return this;
  }

}
