/*
 * Unchecked exception that wraps another throwable as its cause, adding no message of its own.
 */
package com.vmware.vidm.federation.exception;

public class TokenGenerationFailedException extends RuntimeException {
    public TokenGenerationFailedException(Throwable cause) {
        super(cause);
    }
}
