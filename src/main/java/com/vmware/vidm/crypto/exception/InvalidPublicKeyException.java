/*
 * Unchecked exception that passes the caller's string straight to the superclass as its message,
 * with no parameters.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidPublicKeyException extends FormattableRuntimeException {
    public InvalidPublicKeyException(String message) {
        super(message);
    }
}
