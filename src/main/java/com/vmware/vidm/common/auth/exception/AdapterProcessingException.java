/*
 * Unchecked exception for adapter processing failures; the two-argument form also keeps the
 * original cause.
 */
package com.vmware.vidm.common.auth.exception;

public class AdapterProcessingException extends RuntimeException{
    public AdapterProcessingException(String message) {
        super(message);
    }

    public AdapterProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
