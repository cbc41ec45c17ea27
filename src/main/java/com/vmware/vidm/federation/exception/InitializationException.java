/*
 * Unchecked exception that wraps another throwable as its cause, adding no message of its own.
 */
package com.vmware.vidm.federation.exception;

public class InitializationException extends RuntimeException {
    public InitializationException(Throwable cause) {
        super(cause);
    }
}
