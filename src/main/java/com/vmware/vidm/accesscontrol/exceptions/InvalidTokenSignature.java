/*
 * Formattable exception for an invalid token signature, built from one fixed key with no
 * parameters or cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidTokenSignature extends FormattableRuntimeException {
    public static final String KEY_INVALID_TOKEN_SIGNATURE = "invalid.token.signature";

    public InvalidTokenSignature() {
        super(KEY_INVALID_TOKEN_SIGNATURE);
    }
}
