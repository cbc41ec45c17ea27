/*
 * Builds access_denied OAuth2 errors that differ only in their localization message key. Every
 * constructor path fixes the error type to ACCESS_DENIED and the metric category to
 * USER_EXCEPTION_LOW_VOLUME.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

/**
 * OAuth2 error "access_denied" thrown when:
 * <ul>
 *   <li>the authorize request is denied,
 *   <li>OIDC auth attempted on non-OIDC IDP,
 *   <li>authentication fails.
 * </ul>
 */
public class AccessDeniedException extends OAuth2Exception {
  public static final String ACCESS_DENIED = "oauth2.authorize.request.denied";
  public static final String OIDC_AUTH_ATTEMPTED_ON_NON_OIDC_IDP = "oauth2.oidc-auth.on.non-oidc.idp";
  public static final String AUTHENTICATION_FAILURE = "oauth2.authentication.failure";

  /**
   * The public no-argument constructor always uses the ACCESS_DENIED key. The other two keys can
   * only be reached through the static factories below, because the keyed constructor is private.
   */
  public AccessDeniedException() {
    super(OAuth2ErrorType.ACCESS_DENIED, ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME, ACCESS_DENIED);
  }

  private AccessDeniedException(String localiztedMessageKey) {
    super(OAuth2ErrorType.ACCESS_DENIED, ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME, localiztedMessageKey);
  }

  public static AccessDeniedException oidcAuthOnNonOidcIdpException() {
    return new AccessDeniedException(OIDC_AUTH_ATTEMPTED_ON_NON_OIDC_IDP);
  }

  public static AccessDeniedException authenticationFailureException() {
    return new AccessDeniedException(AUTHENTICATION_FAILURE);
  }

}
