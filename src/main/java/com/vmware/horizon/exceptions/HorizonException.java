package com.vmware.horizon.exceptions;

import com.vmware.vidm.common.exception.FormattableException;

/**
 * Checked error identified by a message key, with named parameters for the message.
 */
public class HorizonException extends FormattableException {

    public HorizonException(String messageKey) {
        super(messageKey);
    }

    public HorizonException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
