/*
 * Unchecked exception with only a no-argument constructor, which uses a fixed message key and no
 * parameters.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class KeyAlreadyRevokedException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "key.already.revoked";

    public KeyAlreadyRevokedException() {
        super(MESSAGE_KEY);
    }
}
