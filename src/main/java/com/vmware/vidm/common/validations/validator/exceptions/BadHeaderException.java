package com.vmware.vidm.common.validations.validator.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception used to indicate a client error - incorrect value of HttpHeader.
 */
public class BadHeaderException extends FormattableRuntimeException {

    /**
     * Message key for the error; the header name goes in as a parameter, never the header value.
     */
    public static final String MSG_BAD_HEADER = "error.bad.header";

    /**
     * Constructs {@link BadHeaderException} with a message {@value #MSG_BAD_HEADER}
     *
     * @param headerName name of bad header
     */
    public BadHeaderException(String headerName) {
        super(MSG_BAD_HEADER);
        addParameter("headerName", headerName);
    }
}
