package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "login_required" thrown when the user has to log in.
 */
public class AuthRequiredException extends OAuth2Exception {
  public static final String LOGIN_REQUIRED = "oauth2.auth.login";

  /**
   * Reports login_required. FailedPromptException and ForceAuthException share this error type but
   * use other keys.
   */
  public AuthRequiredException() {
    super(OAuth2ErrorType.LOGIN_REQUIRED, ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME, LOGIN_REQUIRED);
  }

}
