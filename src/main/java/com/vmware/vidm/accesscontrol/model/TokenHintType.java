package com.vmware.vidm.accesscontrol.model;

/**
 * The token_type_hint values of a revocation request (RFC 7009).
 */
public enum TokenHintType {
  ACCESS_TOKEN("access_token"),
  REFRESH_TOKEN("refresh_token");

  private final String value;

  TokenHintType(final String value) {
    this.value = value;
  }

  /**
   * The hint as sent in the request, e.g. "access_token".
   */
  @Override
  public String toString() {
    return value;
  }
}
