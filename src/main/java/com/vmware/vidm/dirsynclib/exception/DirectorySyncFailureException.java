/*
 * Wraps the cause of a directory sync failure under one fixed message key and attaches
 * caller-supplied text as the "message" parameter.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DirectorySyncFailureException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "dirsynclib.directory.sync.fail";
    public static final String MESSAGE_VALUE = "message";

    public DirectorySyncFailureException(final String messageValue, final Throwable ex) {
        super(MESSAGE_KEY, ex);
        addParameter(MESSAGE_VALUE, messageValue);
    }
}
