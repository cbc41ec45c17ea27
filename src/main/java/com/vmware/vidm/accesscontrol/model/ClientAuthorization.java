package com.vmware.vidm.accesscontrol.model;

/**
 * The client credentials a token request carries: client id and secret, from the form or from the
 * Basic authorization header. Either may be null.
 */
public class ClientAuthorization {

  private final String clientId;
  private final String clientSecret;

  public ClientAuthorization(final String clientId, final String clientSecret) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  /**
   * Leaves the secret out.
   */
  @Override
  public String toString() {
    return "ClientAuthorization{clientId='" + clientId + "'}";
  }
}
