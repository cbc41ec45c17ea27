/*
 * Builds the error raised when a directory name is already taken, and carries that name as a named
 * parameter under a fixed message key.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DirectoryAlreadyExistsException extends FormattableRuntimeException {
    /**
     * Private, so the withName factory is the only way to create one.
     */
    private DirectoryAlreadyExistsException(final String message) {
        super(message);
    }

    public static final String MSG_KEY_DIRECTORY_EXISTS_NAME = "directory.already.exists.with.name";

    public static final String PARAM_NAME = "directoryName";

    public static DirectoryAlreadyExistsException withName(final String directoryName) {
        return (DirectoryAlreadyExistsException) new DirectoryAlreadyExistsException(MSG_KEY_DIRECTORY_EXISTS_NAME)
                .addParameter(PARAM_NAME, directoryName);
    }
}
