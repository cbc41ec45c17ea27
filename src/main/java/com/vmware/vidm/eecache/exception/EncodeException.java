package com.vmware.vidm.eecache.exception;

/**
 * A value can't be written to the cache format (JSON). Unchecked, so it can be thrown from the functions handed to the cache client.
 */
public class EncodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
