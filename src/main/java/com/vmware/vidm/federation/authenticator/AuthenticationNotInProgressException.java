package com.vmware.vidm.federation.authenticator;

/**
 * Thrown when the authentication context for an in-progress login cannot be determined.
 */
public class AuthenticationNotInProgressException extends AuthenticatorException {

    /**
     * The message comes from the cause's toString. The no-arg form uses the fixed text below.
     */
    public AuthenticationNotInProgressException(Throwable throwable) {
        super(throwable);
    }

    public AuthenticationNotInProgressException() {
        super("Unable to determine authentication context for in-progress login");
    }
}
