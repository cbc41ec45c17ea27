/*
 * Signals that a directory with different attributes already exists. The single factory passes a
 * fixed message key and attaches no parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Throws when a directory with different attributes already exists.
 */
public class DirectoryMigrationMatchingException extends FormattableRuntimeException {
    private DirectoryMigrationMatchingException(String message) {
        super(message);
    }

    public static final String MSG_KEY_DIRECTORY_WITH_DIFFERENT_TYPE_EXISTS_NAME = "directory.with.different.attributes.already.exists";
    /**
     * Takes no arguments, so every instance carries the same message.
     */
    public static DirectoryMigrationMatchingException withMatchingError() {
        return new DirectoryMigrationMatchingException(MSG_KEY_DIRECTORY_WITH_DIFFERENT_TYPE_EXISTS_NAME);
    }
}
