/*
 * Unchecked wrapper that DataEncryptionService throws when encryption or decryption fails.
 */
package com.vmware.vidm.federation;

public class DataEncryptionException extends RuntimeException {
    public DataEncryptionException(Throwable cause) {
        super(cause);
    }
}
