/*
 * Unchecked exception that passes the caller's string straight to the superclass, with no
 * parameters added.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidEncryptionContextException extends FormattableRuntimeException {
    public InvalidEncryptionContextException(String message) {
        super(message);
    }
}
