package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 * Unchecked exception for data from or about the directory that can't be handled, such as a DN that
 * doesn't parse or an unknown failure while opening a context.
 */
public class UnexpectedDataException extends RuntimeException {

    public UnexpectedDataException(String message) {
        super(message);
    }

    public UnexpectedDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnexpectedDataException(Throwable cause) {
        super(cause);
    }
}
