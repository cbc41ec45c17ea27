/*
 * An unchecked exception that optionally wraps a cause; the no-argument constructor leaves the
 * cause null.
 */
package com.vmware.vidm.common.messaging.aws;

public class OperationInterruptedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OperationInterruptedException() {
        this(null);
    }

    public OperationInterruptedException(Throwable exception) {
        super(exception);
    }
}
