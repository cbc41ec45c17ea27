package com.vmware.horizon.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Unchecked error identified by a message key, with named parameters for the message.
 */
public class HorizonRuntimeException extends FormattableRuntimeException {

    public HorizonRuntimeException(String messageKey) {
        super(messageKey);
    }

    public HorizonRuntimeException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
