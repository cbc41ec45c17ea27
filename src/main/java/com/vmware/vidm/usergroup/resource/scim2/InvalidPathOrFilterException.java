package com.vmware.vidm.usergroup.resource.scim2;

/**
 * Exception thrown when a SCIM path or filter is invalid.
 */
public class InvalidPathOrFilterException extends RuntimeException {

    /**
     * Keeps only the cause, so the message is taken from the wrapped throwable.
     */
    public InvalidPathOrFilterException(Throwable ex) {
        super(ex);
    }
}
