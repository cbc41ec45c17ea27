/*
 * Unchecked exception with no message that can optionally wrap a cause.
 */
package com.vmware.vidm.token.exception;

public class UnrecoverableException extends RuntimeException {

    public UnrecoverableException() {
    }

    public UnrecoverableException(Throwable t) {
        super(t);
    }

}
