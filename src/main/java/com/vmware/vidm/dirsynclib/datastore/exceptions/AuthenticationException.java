package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 * Thrown when a bind or login against the directory fails. The message is usually a message key
 * (see LdapErrorCode); the subclasses name the specific reason.
 */
public class AuthenticationException extends BaseLdapDataException {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
