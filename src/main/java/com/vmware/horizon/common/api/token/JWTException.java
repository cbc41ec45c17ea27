package com.vmware.horizon.common.api.token;

/**
 * A JSON Web Token could not be encoded, decoded or signed.
 */
public class JWTException extends Exception {

    public JWTException(String message) {
        super(message);
    }

    public JWTException(String message, Throwable cause) {
        super(message, cause);
    }
}
