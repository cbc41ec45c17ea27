package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 *  Exception is thrown when user's account is disabled
 */
public class AccountDisabledException extends AuthenticationException {
    /**
     * Passes the resolved principal and the underlying cause straight to AuthenticationException.
     */
    public AccountDisabledException(String resolvedPrincipal, Throwable cause) {
        super(resolvedPrincipal, cause);
    }
}
