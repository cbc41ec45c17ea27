/*
 * Rejects an unrecognised communication mode and stores the rejected value as the
 * "communicationMode" parameter under a fixed key.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidCommunicationModeException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY
            = "dirsynclib.directory.secureMode.invalid";
    public static final String INVALID_COMMUNICATION_MODE_NAME = "communicationMode";

    /**
     * The argument is named invalidSecureMode but is stored under the communicationMode parameter
     * name.
     */
    public InvalidCommunicationModeException(final String invalidSecureMode) {
        super(MESSAGE_KEY);
        addParameter(INVALID_COMMUNICATION_MODE_NAME,
                invalidSecureMode);
    }
}
