/*
 * Reports invalid requested scopes as the invalid_scope OAuth2 error under a low-volume client
 * metric category. The private constructor makes invalidScopes the only way to build one.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "invalid_scope" thrown in:
 * <ul>
 * <li>invalid scopes
 * </ul>
 */
public class InvalidScopeException extends OAuth2Exception {

  public static final String INVALID_SCOPES = "oauth2.request.invalid.scopes";

  private InvalidScopeException(OAuth2ErrorType errorType, String localizationMessageKey) {
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localizationMessageKey);
  }

  public static InvalidScopeException invalidScopes() {
    return new InvalidScopeException(OAuth2ErrorType.INVALID_SCOPE, INVALID_SCOPES);
  }

}
