package com.vmware.vidm.eecache.exception;

/**
 * A cached value can't be read back into its class. Unchecked, so it can be thrown from the functions handed to the cache client.
 */
public class DecodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
