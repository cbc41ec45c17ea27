package com.vmware.vidm.dirsynclib.datastore.exceptions;

/*
Exception is thrown when user entered invalid password.
*/
public class InvalidPasswordException extends AuthenticationException {
    /**
     * Passes the resolved principal and the underlying cause straight to AuthenticationException.
     */
    public InvalidPasswordException(String resolvedPrincipal, Throwable cause) {
        super(resolvedPrincipal, cause);
    }
}
