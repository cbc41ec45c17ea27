/*
 * Unchecked exception with only a no-argument constructor, which sets the fixed deletion-request
 * message key and no parameters.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidDeletionRequestException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "invalid.deletion.request";
    public InvalidDeletionRequestException() {
        super(MESSAGE_KEY);
    }
}
