/*
 * Signals a failed secrets backup under a fixed message key, always wrapping the cause.
 */
package com.vmware.vidm.migration.exception;

public class SecretsBackupException extends MigrationException {

    public static final String MESSAGE_KEY = "migration.error.secrets.backup.failed";

    public SecretsBackupException(Throwable cause) {
        super(MESSAGE_KEY, cause);
    }
}
