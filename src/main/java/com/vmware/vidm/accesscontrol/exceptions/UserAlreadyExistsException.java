/*
 * Formattable exception that always uses the user.already.exists key. The Throwable constructor
 * also keeps the underlying cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown if user already exists.
 */
public class UserAlreadyExistsException extends FormattableRuntimeException {

    private static final String MESSAGE = "user.already.exists";

    public UserAlreadyExistsException(final Throwable throwable) {
        super(MESSAGE, throwable);
    }

    public UserAlreadyExistsException() {
        super(MESSAGE);
    }
}
