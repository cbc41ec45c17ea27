/*
 * Unchecked exception that wraps a failed internal token operation with a message and its cause.
 */
package com.vmware.vidm.token.exceptions;

public class TokenInternalOperationsException extends RuntimeException {

    public TokenInternalOperationsException(String message, Throwable cause) {
        super(message, cause);
    }
}
