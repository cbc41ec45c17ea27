package com.vmware.horizon.pki.util.exception;

/**
 * A certificate signing request could not be built or encoded.
 */
public class CsrGenerationException extends Exception {

    public CsrGenerationException(String message) {
        super(message);
    }

    public CsrGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
