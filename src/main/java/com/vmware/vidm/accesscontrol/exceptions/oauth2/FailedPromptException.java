package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "login_required" thrown when an authorize request requires login.
 */
public class FailedPromptException extends OAuth2Exception {
  public static final String LOGIN_REQUIRED = "oauth2.authorize.request.login.required";

  /**
   * Same login_required type as AuthRequiredException; only the message key marks an
   * authorize-request prompt failure.
   */
  public FailedPromptException() {
    super(OAuth2ErrorType.LOGIN_REQUIRED, ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME, LOGIN_REQUIRED);
  }

}
