/*
 * Carries a single fixed message key for a directory id change that is refused; it adds no
 * parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DirectoryIdImmutableException extends FormattableRuntimeException {

    public static final String MSG_KEY_DIRECTORY_ID_IMMUTABLE = "directory.id.immutable";

    public DirectoryIdImmutableException() {
        super(MSG_KEY_DIRECTORY_ID_IMMUTABLE);
    }
}
