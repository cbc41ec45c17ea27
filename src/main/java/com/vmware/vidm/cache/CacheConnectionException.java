package com.vmware.vidm.cache;

/**
 * Thrown when the cache server can't be reached or refuses an operation. Unchecked; the cause, if any, is kept.
 */
public class CacheConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CacheConnectionException() {
        super("Cache operation failed");
    }

    public CacheConnectionException(Throwable cause) {
        super("Cache operation failed", cause);
    }
}
