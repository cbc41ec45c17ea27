/*
 * Formattable error for user sync views, created only through its two factories. notFound uses the
 * not-found key with the "username" parameter. withMessage uses the error key and adds the
 * username plus the error text under "message". Both factories return the
 * FormattableRuntimeException type.
 */
package com.vmware.vidm.usergroup.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * User sync view exception
 */
public class SyncUserException extends FormattableRuntimeException {
    private static final String MESSAGE_KEY_NOT_FOUND = "dirsynclib.sync.user.not.found";
    private static final String MESSAGE_KEY_ERROR = "dirsynclib.sync.user.error";

    private static final String MESSAGE = "message";
    private static final String USERNAME = "username";

    private SyncUserException(String messageKey) {
        super(messageKey);
    }

    public static FormattableRuntimeException notFound(String username) {
        return (SyncUserException) new SyncUserException(MESSAGE_KEY_NOT_FOUND).addParameter(USERNAME, username);
    }

    public static FormattableRuntimeException withMessage(String username, String error) {
        return (SyncUserException) new SyncUserException(MESSAGE_KEY_ERROR).addParameter(USERNAME, username)
                .addParameter(MESSAGE, error);
    }
}
