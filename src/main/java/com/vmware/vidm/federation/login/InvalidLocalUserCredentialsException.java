/*
 * Formattable unchecked exception for rejected local-user credentials; it keeps the cause and uses
 * the invalid-credentials message key.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidLocalUserCredentialsException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "error.invalidCredentials";

    public InvalidLocalUserCredentialsException(Throwable ex) {
        super(MESSAGE_KEY, ex);
    }
}
