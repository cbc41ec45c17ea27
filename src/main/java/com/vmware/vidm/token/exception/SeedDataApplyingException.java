/*
 * Unchecked exception for failures loading or applying seed data; it keeps the cause.
 */
package com.vmware.vidm.token.exception;

public class SeedDataApplyingException extends RuntimeException {
    public SeedDataApplyingException(String message, Throwable cause) {
        super(message, cause);
    }
}
