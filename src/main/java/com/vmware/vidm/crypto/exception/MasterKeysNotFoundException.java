/*
 * Plain unchecked exception that takes a free-text message and an underlying cause.
 */
package com.vmware.vidm.crypto.exception;

public class MasterKeysNotFoundException extends RuntimeException {

    public MasterKeysNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
