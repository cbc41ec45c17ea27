package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Exception which keeps multiple error messages related to an invalid directory.
 */
public class InvalidDirectoryException extends MultiFormattableRuntimeException {

    /**
     * Adds the missing-type error to this instance instead of creating a new one. The cast holds
     * only if withFormatable returns this same object.
     */
    public InvalidDirectoryException withMissingType() {
        return (InvalidDirectoryException) withFormatable(new FormattableImpl(KEY_MISSING_TYPE));
    }

    public static final String KEY_MISSING_TYPE = "directory.type.required";
}
