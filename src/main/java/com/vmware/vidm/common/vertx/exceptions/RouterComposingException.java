/*
 * Unchecked exception carrying a message and, optionally, an underlying cause; callers need not
 * declare it.
 */
package com.vmware.vidm.common.vertx.exceptions;

public class RouterComposingException extends RuntimeException {
    private static final long serialVersionUID = -7517027605109478824L;

    public RouterComposingException(String message) {
        super(message);
    }

    /**
     * Chains the given throwable as the cause so its stack trace is kept.
     */
    public RouterComposingException(String message, Throwable cause) {
        super(message, cause);
    }

}
