/*
 * Maps OAuth2 grant type names to constants: toString yields the wire string, and
 * convertToGrantType reverses it case-insensitively.
 */
package com.vmware.vidm.accesscontrol.model;

import org.apache.commons.lang3.StringUtils;

/**
 * A list of defined grant types in an OAuth2 exchange.
 */
public enum GrantType {

  PASSWORD("password"),
  CLIENT_CREDENTIALS("client_credentials"),
  REFRESH_TOKEN("refresh_token"),
  AUTHORIZATION_CODE("authorization_code"),
  /**
   * URN grant values must match in full, so "jwt-bearer" on its own is rejected.
   */
  JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer"),
  TOKEN("token"),
  ID_TOKEN("id_token"),
  TOKEN_EXCHANGE("urn:ietf:params:oauth:grant-type:token-exchange"),
  API_TOKEN("urn:custom:vcf:params:oauth:grant-type:api-token");

  private String grant;

  GrantType(String grant) {
    this.grant = grant;
  }

  @Override
  public String toString() {
    return grant;
  }

  /**
   * Unknown or null input throws IllegalArgumentException. "CLIENT_CREDENTIALS" still resolves
   * because case is ignored.
   */
  public static GrantType convertToGrantType(String value) throws IllegalArgumentException {
     for (GrantType type : GrantType.values()) {
       if (StringUtils.equalsIgnoreCase(type.grant, value)) {
         return type;
       }
     }
    throw new IllegalArgumentException("Invalid GrantType " + value);
  }
}
