package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "login_required" thrown when a forced login is required.
 */
public class ForceAuthException extends OAuth2Exception {
  public static final String FORCE_LOGIN_REQUIRED = "oauth2.forceauth.login";

  /**
   * Also login_required; the forced-login message key is what separates it from the other two.
   */
  public ForceAuthException() {
    super(OAuth2ErrorType.LOGIN_REQUIRED, ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME, FORCE_LOGIN_REQUIRED);
  }

}
