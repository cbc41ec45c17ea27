/*
 * Checked exception that pairs a log message with the underlying cause.
 */
package com.vmware.vidm.dirsynclib.exception;

public class OperationException extends Exception {

    public OperationException(final String logMessage, final Throwable e) {
        super(logMessage, e);
    }

}
