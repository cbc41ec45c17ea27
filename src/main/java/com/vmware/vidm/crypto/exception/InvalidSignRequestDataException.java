/*
 * Unchecked exception with one fixed message key and no parameters; the no-argument constructor is
 * the only way to build it.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown on invalid sign request data
 */
public class InvalidSignRequestDataException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "invalid.sign.request.data";
    public InvalidSignRequestDataException() {
        super(MESSAGE_KEY);
    }
}
