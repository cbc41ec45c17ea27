/*
 * Unchecked exception with a single no-argument constructor that uses the fixed decryption-request
 * message key and attaches no parameters.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidDecryptionRequestDataException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "invalid.decrypt.request.data";
    public InvalidDecryptionRequestDataException() {
        super(MESSAGE_KEY);
    }
}
