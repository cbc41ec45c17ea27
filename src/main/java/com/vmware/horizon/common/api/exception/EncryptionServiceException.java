package com.vmware.horizon.common.api.exception;

/**
 * Checked exception for a failed cryptographic operation, such as a digest algorithm that is not
 * available.
 */
public class EncryptionServiceException extends Exception {

    public EncryptionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
