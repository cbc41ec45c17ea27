package com.vmware.vidm.eecache.exception;

/**
 * A cache operation didn't complete in time. Unchecked, so it can be thrown from the functions handed to the cache client.
 */
public class OperationTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OperationTimeoutException(String message) {
        super(message);
    }

    public OperationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
