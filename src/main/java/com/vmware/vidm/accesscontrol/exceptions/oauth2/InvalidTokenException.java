/*
 * Reports token failures under a user high-volume metric category, with each factory choosing one
 * of three OAuth2 error types. A bad token gives invalid_token; JWT, audience and issuer problems
 * give invalid_grant; an inactive user or a token type that does not fit the grant type gives
 * invalid_request.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "invalid_token", "invalid_grant" or "invalid_request" thrown when
 * <ul>
 * <li>token does not exists or is invalid</li>
 * <li>token audience or issuer is invalid</li>
 * <li>user status is not active</li>
 * <li>wrong token type for the grant type</li>
 * </ul>
 */
public class InvalidTokenException extends OAuth2Exception {

  public static final String INVALID_TOKEN = "invalid.token";
  public static final String INVALID_JWT_TOKEN = "invalid.jwt.token";
  public static final String INVALID_AUDIENCE = "token.invalid.audience";
  public static final String INVALID_ISSUER = "token.invalid.issuer";
  public static final String USER_STATUS_IS_NOT_ACTIVE = "user.status.is.not.active";
  public static final String INVALID_TOKEN_TYPE = "wrong.token.set.for.the.grant.type";

  /**
   * The constructor is public, so callers can also pair any error type with any key directly. The
   * factories fix the pairings used in this class.
   */
  public InvalidTokenException(OAuth2ErrorType errorType, String localiztedMessageKey) {
    super(errorType, ExceptionMetricType.USER_EXCEPTION_HIGH_VOLUME, localiztedMessageKey);
  }

  /**
   * Only this factory yields the invalid_token error type. The JWT, audience and issuer factories
   * below report invalid_grant instead.
   */
  public static InvalidTokenException tokenInValid() {
    return new InvalidTokenException(OAuth2ErrorType.INVALID_TOKEN, INVALID_TOKEN);
  }

  public static InvalidTokenException jwtTokenInValid() {
    return new InvalidTokenException(OAuth2ErrorType.INVALID_GRANT, INVALID_JWT_TOKEN);
  }

  public static InvalidTokenException audienceInValid() {
    return new InvalidTokenException(OAuth2ErrorType.INVALID_GRANT, INVALID_AUDIENCE);
  }

  public static InvalidTokenException issuerInValid() {
    return new InvalidTokenException(OAuth2ErrorType.INVALID_GRANT, INVALID_ISSUER);
  }

  public static InvalidTokenException userStatusIsNotActive(){
    return new InvalidTokenException(OAuth2ErrorType.INVALID_REQUEST, USER_STATUS_IS_NOT_ACTIVE);
  }

  public static InvalidTokenException invalidTokenType() {
    return new InvalidTokenException(OAuth2ErrorType.INVALID_REQUEST, INVALID_TOKEN_TYPE);
  }
}
