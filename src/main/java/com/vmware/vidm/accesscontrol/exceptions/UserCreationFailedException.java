/*
 * Formattable exception that always uses the user.creation.failed key. The Throwable constructor
 * also keeps the underlying cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown if user creation fails.
 */
public class UserCreationFailedException extends FormattableRuntimeException {

    private static final String MESSAGE = "user.creation.failed";

    public UserCreationFailedException(final Throwable throwable) {
        super(MESSAGE, throwable);
    }

    public UserCreationFailedException() {
        super(MESSAGE);
    }
}
