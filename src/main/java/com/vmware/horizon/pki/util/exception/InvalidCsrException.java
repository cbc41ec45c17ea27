package com.vmware.horizon.pki.util.exception;

/**
 * A certificate signing request could not be parsed.
 */
public class InvalidCsrException extends Exception {

    public InvalidCsrException(String message) {
        super(message);
    }

    public InvalidCsrException(String message, Throwable cause) {
        super(message, cause);
    }
}
