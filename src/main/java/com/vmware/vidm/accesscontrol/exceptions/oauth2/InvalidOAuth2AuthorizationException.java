/*
 * Reports authorization problems through two factories. Both give the invalid_client error type
 * and differ only in their message key.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

public class InvalidOAuth2AuthorizationException extends OAuth2Exception {

  public static final String INVALID_AUTHORIZATION = "oauth2.authorization.invalid";
  public static final String UNDETERMINED_AUTHORIZATION = "oauth2.authorization.not.determined";

  protected InvalidOAuth2AuthorizationException(OAuth2ErrorType errorType, String localiztedMessageKey) {
    // Uses the unaccounted client metric category rather than a low- or high-volume one. The
    // constructor is protected, which lets a subclass choose a different error type.
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_UNACCOUNTED, localiztedMessageKey);
  }

  public static InvalidOAuth2AuthorizationException invalidAuthorizationHeader() {
    return new InvalidOAuth2AuthorizationException(OAuth2ErrorType.INVALID_CLIENT, INVALID_AUTHORIZATION);
  }

  public static InvalidOAuth2AuthorizationException undeterminedAuthorization() {
    return new InvalidOAuth2AuthorizationException(OAuth2ErrorType.INVALID_CLIENT, UNDETERMINED_AUTHORIZATION);
  }

}
