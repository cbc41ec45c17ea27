/*
 * Signals that a user grant is still needed. It reports access_denied like a denial but counts in
 * the high-volume user bucket.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

public class UserGrantRequiredException extends OAuth2Exception {
    private static final String USER_GRANT_REQUIRED = "oauth2.user.grant.required";

    public UserGrantRequiredException() {
        super(OAuth2ErrorType.ACCESS_DENIED, ExceptionMetricType.USER_EXCEPTION_HIGH_VOLUME, USER_GRANT_REQUIRED);
    }
}
