/*
 * Represents a user's refusal at authorization. It reports access_denied, counts in the low-volume
 * user bucket and uses a fixed message key.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

public class UserDeniedAuthorizationException extends OAuth2Exception {

    public static final String OAUTH2_AUTHORIZE_USER_DENIED = "oauth2.authorize.user.denied";

    public UserDeniedAuthorizationException() {
        super(OAuth2ErrorType.ACCESS_DENIED, ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME, OAUTH2_AUTHORIZE_USER_DENIED);
    }

}
