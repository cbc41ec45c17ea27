/*
 * Unchecked exception that carries a cause, with or without a message, and adds nothing else to
 * RuntimeException.
 */
package com.vmware.vidm.federation;

public class UnexpectedRuntimeException extends RuntimeException {
    public UnexpectedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnexpectedRuntimeException(Throwable cause) {
        super(cause);
    }
}
