/*
 * Unchecked error for a failure to persist a migration report, with or without a cause.
 */
package com.vmware.vidm.usergroup.exceptions;

public class MigrationReportPersistenceException extends RuntimeException {

    public MigrationReportPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MigrationReportPersistenceException(String message) {
        super(message);
    }
}
