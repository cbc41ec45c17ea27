/*
 * Carries caller-supplied text as the "message" parameter under the same key as
 * DirectorySyncFailureException, but with no cause attached.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SyncApiException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "dirsynclib.directory.sync.fail";
    public static final String MESSAGE_VALUE = "message";

    public SyncApiException(final String messageValue) {
        super(MESSAGE_KEY);
        addParameter(MESSAGE_VALUE, messageValue);
    }
}
