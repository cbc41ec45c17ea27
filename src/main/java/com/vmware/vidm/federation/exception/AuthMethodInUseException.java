/*
 * Unchecked, formattable error raised when an auth method is still in use. Its factory sets a
 * fixed message key and attaches the method name as a named parameter for message formatting.
 */
package com.vmware.vidm.federation.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AuthMethodInUseException extends FormattableRuntimeException {
    public static final String PARAM_AUTH_METHOD_NAME = "authMethodName";
    public static final String KEY_AUTH_METHOD_IN_USE = "idp.delete.auth.method.in.use";

    public AuthMethodInUseException(final String message) {
        super(message);
    }

    public static AuthMethodInUseException withAuthMethodName(final String authMethodName) {
        // The cast narrows the result of addParameter back to this exception type, so callers get
        // the concrete class.
        return (AuthMethodInUseException) new AuthMethodInUseException(KEY_AUTH_METHOD_IN_USE)
            .addParameter(PARAM_AUTH_METHOD_NAME, authMethodName);
    }
}
