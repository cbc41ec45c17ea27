/*
 * Unchecked base for authenticator failures, extended by other exceptions in this package. It
 * takes a cause, a message, or both.
 */
package com.vmware.vidm.federation.authenticator;

public class AuthenticatorException extends RuntimeException {
    public AuthenticatorException(Throwable throwable) {
        super(throwable);
    }

    public AuthenticatorException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AuthenticatorException(String message) {
        super(message);
    }
}
