package com.vmware.vidm.federation.login.processor;

import com.vmware.vidm.federation.login.AuthFailureCode;

// thrown when an auth response can't be accepted for the login context, carrying the failure code
public class AuthenticationFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final AuthFailureCode authFailureCode;

    /**
     * Package-private, so only this package raises it. It carries just the failure code, with no
     * message or cause.
     */
    AuthenticationFailureException(AuthFailureCode authFailureCode) {
        this.authFailureCode = authFailureCode;
    }

    AuthFailureCode getAuthFailureCode() {
        return authFailureCode;
    }
}
