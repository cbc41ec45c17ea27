/*
 * Reports a missing or unrecognized response type. Both factories give the
 * unsupported_response_type error type under a low-volume client metric and differ only in their
 * message key.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "unsupported_response_type" thrown in
 * <ul>
 * <li>invalid responsetype.
 * <li>missing response type
 * </ul>
 */
public class InvalidResponseTypeException extends OAuth2Exception{

  public static final String INVALID_RESPONSE_TYPE = "oauth2.request.invalid.responsetype";
  public static final String MISSING_RESPONSE_TYPE = "oauth2.request.missing.responsetype";

  public InvalidResponseTypeException(OAuth2ErrorType errorType, String localiztedMessageKey) {
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localiztedMessageKey);
  }

  /**
   * A missing response type still maps to UNSUPPORTED_RESPONSE_TYPE, not INVALID_REQUEST, unlike
   * the missing-value factories in InvalidCodeException and InvalidGrantTypeException.
   */
  public static InvalidResponseTypeException missingResponseType() {
    return new InvalidResponseTypeException(OAuth2ErrorType.UNSUPPORTED_RESPONSE_TYPE, MISSING_RESPONSE_TYPE);
  }

  public static InvalidResponseTypeException invalidResponseType() {
    return new InvalidResponseTypeException(OAuth2ErrorType.UNSUPPORTED_RESPONSE_TYPE, INVALID_RESPONSE_TYPE);
  }
}
