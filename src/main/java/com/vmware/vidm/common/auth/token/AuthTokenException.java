package com.vmware.vidm.common.auth.token;

/**
 * An auth token can't be parsed or verified, or the key to verify it can't be had. Unchecked, so it can be
 * thrown from inside future stages.
 */
public class AuthTokenException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthTokenException(String message) {
        super(message);
    }

    public AuthTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
