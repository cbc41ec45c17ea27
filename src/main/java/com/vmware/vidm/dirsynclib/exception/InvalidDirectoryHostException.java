/*
 * Rejects an invalid directory host name and stores it as the "host" parameter under a fixed
 * message key.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidDirectoryHostException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "dirsynclib.directory.host.invalid";
    public static final String INVALID_HOST_NAME = "host";

    public InvalidDirectoryHostException(final String invalidHostName) {
        super(MESSAGE_KEY);
        addParameter(INVALID_HOST_NAME, invalidHostName);
    }
}
