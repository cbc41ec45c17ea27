/*
 * Exception for an invalid API request; its single constructor always passes the fixed MESSAGE_KEY
 * to the base class.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidApiRequestException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "error.invalidRequest";

    public InvalidApiRequestException() {
        super(MESSAGE_KEY);
    }
}
