/*
 * Unchecked exception that uses a fixed message key by default, or any key the caller passes in
 * its place.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class UnauthorizedException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "unauthorized";

    public UnauthorizedException() {
        super(MESSAGE_KEY);
    }

    public UnauthorizedException(String message) {
        super(message);
    }

}
