/*
 * Signals a failed database restore. The message-taking constructors append the text directly to
 * MESSAGE_KEY with no separator, so the resulting key changes with each message, while the
 * cause-only constructor keeps the plain key.
 */
package com.vmware.vidm.migration.exception;

public class DatabaseRestorationException extends MigrationException {

    public static final String MESSAGE_KEY = "migration.error.database.restore.failed";

    public DatabaseRestorationException(Throwable cause) {
        super(MESSAGE_KEY, cause);
    }

    public DatabaseRestorationException(String message) {
        super(MESSAGE_KEY + message);
    }

    public DatabaseRestorationException(String message, Throwable cause) {
        super(MESSAGE_KEY + message, cause);
    }
}
