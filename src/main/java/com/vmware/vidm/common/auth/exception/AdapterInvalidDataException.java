/*
 * Unchecked exception for invalid adapter data; the two-argument form also keeps the underlying
 * cause.
 */
package com.vmware.vidm.common.auth.exception;

public class AdapterInvalidDataException extends RuntimeException {
    public AdapterInvalidDataException(String message) {
        super(message);
    }

    public AdapterInvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }

}
