package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 * Exception is thrown when user account has expired
 */
public class AccountExpiredException extends AuthenticationException {
    /**
     * Passes the resolved principal and the underlying cause straight to AuthenticationException.
     */
    public AccountExpiredException(String resolvedPrincipal, Throwable cause) {
        super(resolvedPrincipal, cause);
    }
}
