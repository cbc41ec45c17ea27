/*
 * Formattable exception for an invalid JWKS; the only constructor uses one fixed key, with no
 * parameters or cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidJwksException extends FormattableRuntimeException {
    public static final String KEY_NAME = "oidc.jwks.invalid";

    public InvalidJwksException() {
        super(KEY_NAME);
    }
}
