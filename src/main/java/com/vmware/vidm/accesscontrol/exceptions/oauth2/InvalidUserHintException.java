/*
 * Reports a bad user hint as an invalid_request OAuth2 error under a low-volume client metric
 * category. The public constructor also allows other error types and keys.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "invalid_request" thrown when the user hint is invalid.
 */
public class InvalidUserHintException extends OAuth2Exception {

  public static final String INVALID_USER_HINT = "oauth2.request.invalid.userhint";

  public InvalidUserHintException(OAuth2ErrorType errorType, String localiztedMessageKey) {
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localiztedMessageKey);
  }

  public static InvalidUserHintException invalidUserHint() {
    return new InvalidUserHintException(OAuth2ErrorType.INVALID_REQUEST, INVALID_USER_HINT);
  }
}
