/*
 * Signals a failed config restore under a fixed message key, with or without an underlying cause.
 */
package com.vmware.vidm.migration.exception;

public class ConfigRestoreException extends MigrationException {

    public static final String MESSAGE_KEY = "migration.error.config.restore.failed";

    public ConfigRestoreException(Throwable cause) {
        super(MESSAGE_KEY, cause);
    }

    public ConfigRestoreException() {
        super(MESSAGE_KEY);
    }
}
