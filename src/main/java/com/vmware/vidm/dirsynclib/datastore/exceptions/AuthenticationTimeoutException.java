package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 * Exception is thrown when user's authentication is timed out.
 */
public class AuthenticationTimeoutException extends AuthenticationException {
    /**
     * Passes the resolved principal and the underlying cause straight to AuthenticationException.
     */
    public AuthenticationTimeoutException(String resolvedPrincipal, Throwable cause) {
        super(resolvedPrincipal, cause);
    }
}
