/*
 * Signals a failed secrets restore under a fixed message key, with or without an underlying cause.
 */
package com.vmware.vidm.migration.exception;

public class SecretsRestoreException extends MigrationException {

    public static final String MESSAGE_KEY = "migration.error.secrets.restore.failed";

    public SecretsRestoreException(Throwable cause) {
        super(MESSAGE_KEY, cause);
    }

    public SecretsRestoreException() {
        super(MESSAGE_KEY);
    }
}
