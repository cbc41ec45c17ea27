/*
 * Formattable unchecked exception for an invalid local-user system domain; it has no cause and
 * uses a fixed message key.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidLocalUserDomainException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "error.invalidSystemDomain";

    public InvalidLocalUserDomainException() {
        super(MESSAGE_KEY);
    }
}
