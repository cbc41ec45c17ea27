/*
 * Reports a user version mismatch, with the version attached under the version parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.user;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class UserVersionMismatchException extends FormattableRuntimeException {

    /**
     * Private, so withVersion is the only way to build an instance.
     */
    private UserVersionMismatchException(String message) {
        super(message);
    }

    public static final String KEY_USER_VERSION_MISMATCH = "user.version.mismatch";

    public static final String PARAM_NAME_VERSION = "version";

    /**
     * Takes a boxed Long, so callers may pass null, and adds it unchanged as the version
     * parameter.
     */
    public static UserVersionMismatchException withVersion(final Long version) {
        return (UserVersionMismatchException) new UserVersionMismatchException(KEY_USER_VERSION_MISMATCH)
                .addParameter(PARAM_NAME_VERSION, version);
    }
}
