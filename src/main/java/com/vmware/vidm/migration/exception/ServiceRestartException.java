/*
 * Signals a failed service restart; unlike the sibling exceptions, its message key is private to
 * this class.
 */
package com.vmware.vidm.migration.exception;

public class ServiceRestartException extends MigrationException {

    private static final String MESSAGE_KEY = "migration.error.service.restart.failed";

    public ServiceRestartException(Throwable cause) {
        super(MESSAGE_KEY, cause);
    }
}
