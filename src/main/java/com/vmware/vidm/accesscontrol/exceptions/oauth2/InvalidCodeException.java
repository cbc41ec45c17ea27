/*
 * Reports authorization-code problems under one low-volume client metric category, choosing the
 * OAuth2 error type according to which factory is called.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * Thrown in case the authorization code is missing or invalid.
 * <ul>
 * <li>missing code
 * <li>invalid code
 * </ul>
 */
public class InvalidCodeException extends OAuth2Exception {

  public static final String AUTHORIZE_CODE_MISSING = "oauth2.authorization.code.missing";
  public static final String AUTHORIZE_CODE_INVALID = "oauth2.authorization.code.invalid";

  private InvalidCodeException(OAuth2ErrorType errorType, String localizationMessageKey) {
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localizationMessageKey);
  }

  /**
   * An absent code maps to INVALID_REQUEST, while invalidCode below maps a code that is present
   * but rejected to INVALID_GRANT. Both use the metric category set in the constructor.
   */
  public static InvalidCodeException missingCode()  {
    return new InvalidCodeException(OAuth2ErrorType.INVALID_REQUEST, AUTHORIZE_CODE_MISSING);
  }

  public static InvalidCodeException invalidCode() {
    return new InvalidCodeException(OAuth2ErrorType.INVALID_GRANT, AUTHORIZE_CODE_INVALID);
  }
}
