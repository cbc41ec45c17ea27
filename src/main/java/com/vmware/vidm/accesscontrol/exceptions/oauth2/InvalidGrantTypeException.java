/*
 * Reports a missing or unsupported grant type under a low-volume client metric category. Each
 * factory chooses the OAuth2 error type.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "unsupported_grant_type" or "invalid_request" thrown in token operations.
 * <ul>
 * <li>grant type is missing or not supported</li>
 * </ul>
 */
public class InvalidGrantTypeException extends OAuth2Exception {
  public static final String UNSUPPORTED_GRANT_TYPE = "oauth2.authorization.grant.unsupported";
  public static final String NOT_PROVIDED_GRANT_TYPE = "oauth2.authorization.grant.not.provided";
  /**
   * Parameter name under which unsupportedGrantType attaches the rejected grant value to the
   * exception.
   */
  private static final String KEY_GRANT = "grant";

  protected InvalidGrantTypeException(OAuth2ErrorType errorType, String localiztedMessageKey) {
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localiztedMessageKey);
  }

  public static InvalidGrantTypeException unsupportedGrantType(String grantType) {
    InvalidGrantTypeException invalidGrantTypeException = new InvalidGrantTypeException(OAuth2ErrorType.UNSUPPORTED_GRANT,
        UNSUPPORTED_GRANT_TYPE);
    // The return value of addParameter is ignored and the same local instance is returned, so this
    // relies on addParameter changing the object it is called on. The grant value is attached as
    // given, with no blank check, unlike in InvalidRedirectUrlException.
    invalidGrantTypeException.addParameter(KEY_GRANT, grantType);
    return invalidGrantTypeException;
  }

  /**
   * There is no grant value to name, so this case attaches no parameter and reports
   * INVALID_REQUEST instead of UNSUPPORTED_GRANT.
   */
  public static InvalidGrantTypeException notProvided() {
    return new InvalidGrantTypeException(OAuth2ErrorType.INVALID_REQUEST, NOT_PROVIDED_GRANT_TYPE);
  }
}
