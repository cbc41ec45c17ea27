/*
 * Formattable unchecked exception for a just-in-time user whose domain is missing, with a fixed
 * message key.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class JitUserDomainMissingException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "jit.error.user.domain.missing";
    public JitUserDomainMissingException() {
        super(MESSAGE_KEY);
    }

}
