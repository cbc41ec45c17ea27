/*
 * Produces invalid_grant OAuth2 errors for failed credentials, redirect URLs, tokens, code
 * challenges, public clients and grant types. Every factory goes through the one private
 * constructor, so the error type is always INVALID_GRANT and the metric category is always
 * high-volume client; only the message key varies.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "invalid_grant" thrown in case of ...
 * <ul>
 * <li>invalid user/password
 * <li>invalid redirect url
 * <li>invalid refresh token or invalid token
 * </ul>
 */
public class InvalidGrantException extends OAuth2Exception {

  public static final String INVALID_CLIENT = "invalid.client";
  public static final String INVALID_REDIRECT_URL = "invalid.redirect.url";
  public static final String INVALID_REFRESH_TOKEN = "invalid.refresh.token";
  public static final String INVALID_TOKEN = "invalid.token";
  public static final String MAX_COUNT_OF_USES_EXCEEDED = "max.count.of.uses.exceeded";
  public static final String REFRESH_TOKEN_EXPIRED = "expired.refresh.token";
  public static final String REFRESH_TOKEN_REVOKED = "revoked.refresh.token";
  public static final String INVALID_USER_PWD = "invalid.user.or.password";
  public static final String INVALID_CODE_CHALLENGE = "invalid.code.challenge";
  public static final String INVALID_PUBLIC_CLIENT = "invalid.public.client";
  public static final String INVALID_GRANT_TYPE = "oauth2.invalid.grant.type";

  /**
   * Generic exception for Invalid Grant
   * @param localiztedMessageKey - Error code for invalid grant
   */
  private InvalidGrantException(String localiztedMessageKey) {
    super(OAuth2ErrorType.INVALID_GRANT, ExceptionMetricType.CLIENT_EXCEPTION_HIGH_VOLUME, localiztedMessageKey);
  }

  public static InvalidGrantException forFailedUserAuth() {
    return new InvalidGrantException(INVALID_USER_PWD);
  }

  /**
   * A grant-type rejection here yields invalid_grant with a high-volume metric.
   * InvalidGrantTypeException instead yields unsupported_grant_type or invalid_request with a
   * low-volume metric, so the choice of class changes what the client receives.
   */
  public static InvalidGrantException forInvalidGrantType() {
    return new InvalidGrantException(INVALID_GRANT_TYPE);
  }

  public static InvalidGrantException forInvalidRedirectUrl() {
    return new InvalidGrantException(INVALID_REDIRECT_URL);
  }

  /**
   * This INVALID_CLIENT key is reported with the invalid_grant error type, not invalid_client.
   * InvalidClientException is the class that produces the invalid_client error type.
   */
  public static InvalidGrantException forInvalidClient() {
    return new InvalidGrantException(INVALID_CLIENT);
  }

  public static InvalidGrantException forInvalidRefreshToken() {
    return new InvalidGrantException(INVALID_REFRESH_TOKEN);
  }

  /**
   * Yields the key invalid.token, the same string InvalidTokenException uses, but here it comes
   * under invalid_grant with a client metric, not invalid_token with a user metric.
   */
  public static InvalidGrantException forInvalidToken() {
    return new InvalidGrantException(INVALID_TOKEN);
  }

  public static InvalidGrantException forExceedingMaxCountOfUses() {
    return new InvalidGrantException(MAX_COUNT_OF_USES_EXCEEDED);
  }

  public static InvalidGrantException forInvalidCodeChallenge() {
    return new InvalidGrantException(INVALID_CODE_CHALLENGE);
  }

  public static InvalidGrantException forInvalidPublicClient() {
    return new InvalidGrantException(INVALID_PUBLIC_CLIENT);
  }
}
