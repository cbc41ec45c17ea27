/*
 * Formattable exception for a key that is already revoked, built from one fixed key with no
 * parameters.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class KeyAlreadyRevokedException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "key.already.revoked";

    public KeyAlreadyRevokedException() {
        super(MESSAGE_KEY);
    }
}
