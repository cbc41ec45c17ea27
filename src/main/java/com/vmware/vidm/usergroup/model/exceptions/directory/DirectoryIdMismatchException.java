/*
 * Builds the error for a directory id that does not match, and records the given id under the
 * parameter name id.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Throws when directory id does not match.
 */
public class DirectoryIdMismatchException extends FormattableRuntimeException {
    public static final String DIRECTORY_ID_MISMATCH = "directory.id.mismatch";
    public static final String PARAM_ID = "id";

    private DirectoryIdMismatchException(String message) {
        super(message);
    }

    public static DirectoryIdMismatchException withId(final String id) {
        // The constructor is private, so this factory is the only way in; the cast turns the
        // result of addParameter back into this type.
        return (DirectoryIdMismatchException) new DirectoryIdMismatchException(DIRECTORY_ID_MISMATCH)
                .addParameter(PARAM_ID, id);
    }
}
