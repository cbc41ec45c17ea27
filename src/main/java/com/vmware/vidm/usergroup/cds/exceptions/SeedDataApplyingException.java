package com.vmware.vidm.usergroup.cds.exceptions;

/**
 * Unchecked, so callers need not declare it; the cause is kept for the stack trace.
 */
public class SeedDataApplyingException extends RuntimeException {
    /**
     * Constructs an exception when UGS is unable to apply seed data.
     * @param message The exception message.
     * @param cause The throwable cause of the exception.
     */
    public SeedDataApplyingException(String message, Throwable cause) {
        super(message, cause);
    }
}
