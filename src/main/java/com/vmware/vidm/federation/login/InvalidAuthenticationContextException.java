/*
 * Invalid-login-request exception for a bad authentication context, passing only its message to
 * the parent.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;

public class InvalidAuthenticationContextException extends InvalidLoginRequestException {
    public InvalidAuthenticationContextException(String message) {
        super(message);
    }
}
