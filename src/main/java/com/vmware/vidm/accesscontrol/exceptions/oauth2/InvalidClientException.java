package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * Thrown on various client authorization errors.
 * <ul>
 * <li>Invalid client name or password
 * <li>Mismatched clients in request
 * </ul>
 */
public class InvalidClientException extends OAuth2Exception {

  public static final String UNAUTHORIZED_GRANT = "oauth2.authorization.invalid.grant";
  public static final String MISMATCHED_CLIENT = "oauth2.request.client.mismatch";
  public static final String CLIENT_INFO_INVALID = "oauth2.client.info.invalid";
  public static final String UNAUTHORIZED_CLIENT = "oauth2.client.unauthorized";

  /**
   * Every variant counts as a high-volume client exception. The factory picks the OAuth2 error
   * type.
   */
  private InvalidClientException(OAuth2ErrorType errorType, String localizationMessageKey) {
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_HIGH_VOLUME, localizationMessageKey);
  }

  /**
   * Reports unauthorized_client, but with the invalid-grant message key.
   */
  public static InvalidClientException unauthorizedClientGrant() {
    return new InvalidClientException(OAuth2ErrorType.UNAUTHORIZED_CLIENT, UNAUTHORIZED_GRANT);
  }

  /**
   * Mismatched clients count as invalid_request, not invalid_client.
   */
  public static InvalidClientException misMatchedClient() {
    return new InvalidClientException(OAuth2ErrorType.INVALID_REQUEST, MISMATCHED_CLIENT);
  }

  /**
   * Used when the client credentials are missing or incorrect
   */
  public static InvalidClientException invalidClient() {
    return new InvalidClientException(OAuth2ErrorType.INVALID_CLIENT, CLIENT_INFO_INVALID);
  }

  /**
   * Used when client is not found
   */
  public static InvalidClientException unknownClient() {
    // Same invalid_client type as invalidClient(). Only the key, the unauthorized-client one,
    // tells them apart.
    return new InvalidClientException(OAuth2ErrorType.INVALID_CLIENT, UNAUTHORIZED_CLIENT);
  }

}
