/*
 * Signals a failed database backup under a fixed message key, always wrapping the cause.
 */
package com.vmware.vidm.migration.exception;

public class DatabaseBackupException extends MigrationException {
    public static final String MESSAGE_KEY = "migration.error.database.backup.failed";

    public DatabaseBackupException(Throwable cause) {
        super(MESSAGE_KEY, cause);
    }
}
