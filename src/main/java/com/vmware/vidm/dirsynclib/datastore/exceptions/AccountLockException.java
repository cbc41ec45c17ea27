package com.vmware.vidm.dirsynclib.datastore.exceptions;

/*
Exception is thrown when user account is locked. 
*/
public class AccountLockException extends AuthenticationException {
    /**
     * Passes the resolved principal and the underlying cause straight to AuthenticationException.
     */
    public AccountLockException(String resolvedPrincipal, Throwable cause) {
        super(resolvedPrincipal, cause);
    }
}
