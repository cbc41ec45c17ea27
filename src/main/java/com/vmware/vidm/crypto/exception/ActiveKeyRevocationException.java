/*
 * Unchecked exception that carries a fixed message key for a failed revocation of an active key,
 * with no parameters.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ActiveKeyRevocationException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "active.key.revoke.failed";

    public ActiveKeyRevocationException() {
        super(MESSAGE_KEY);
    }
}
