package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * Thrown when trying to authenticate an OpenID connect request without having a nonce.
 */
public class InvalidNonceException extends OAuth2Exception{

  public static final String MISSING_NONCE = "oauth2.request.missing.nonce";

  /**
   * Public, so callers may pair any error type with any key.
   */
  public InvalidNonceException(OAuth2ErrorType errorType, String localiztedMessageKey) {
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localiztedMessageKey);
  }

  /**
   * A missing nonce reports invalid_request with a low-volume client metric.
   */
  public static InvalidNonceException missingNonceException() {
    return new InvalidNonceException(OAuth2ErrorType.INVALID_REQUEST, MISSING_NONCE);
  }

}
