/*
 * Unchecked exception with a single no-argument constructor that uses the fixed encryption-request
 * message key and attaches no parameters.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidEncryptionRequestDataException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "invalid.encrypt.request.data";
    public InvalidEncryptionRequestDataException() {
        super(MESSAGE_KEY);
    }
}
