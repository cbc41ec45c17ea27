/*
 * Signals a failed config backup under a fixed message key, always wrapping the cause.
 */
package com.vmware.vidm.migration.exception;

public class ConfigBackupException extends MigrationException {

    public static final String MESSAGE_KEY = "migration.error.config.backup.failed";

    public ConfigBackupException(Throwable cause) {
        super(MESSAGE_KEY, cause);
    }
}
