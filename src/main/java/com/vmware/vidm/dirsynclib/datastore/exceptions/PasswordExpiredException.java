package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 * Exceptions thrown when user's password is expired
 */
public class PasswordExpiredException extends AuthenticationException {
    /**
     * Passes the resolved principal and the underlying cause straight to AuthenticationException.
     */
    public PasswordExpiredException(String resolvedPrincipal, Throwable cause) {
        super(resolvedPrincipal, cause);
    }
}
