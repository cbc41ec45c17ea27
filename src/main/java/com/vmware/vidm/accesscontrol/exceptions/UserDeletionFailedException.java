/*
 * Formattable exception that always uses the user.deletion.failed key. The Throwable constructor
 * also keeps the underlying cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown if user deletion fails.
 */
public class UserDeletionFailedException  extends FormattableRuntimeException {

    private static final String MESSAGE = "user.deletion.failed";

    public UserDeletionFailedException(final Throwable throwable) {
        super(MESSAGE, throwable);
    }

    public UserDeletionFailedException() {
        super(MESSAGE);
    }
}
