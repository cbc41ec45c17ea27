/*
 * Error page model pairing an HTTP status code with an ExceptionData built from a message key and
 * a code.
 */
package com.vmware.vidm.common.ui.model;

public class DetailedErrorData {

    private ExceptionData exception;
    private final int responseStatusCode;

    public DetailedErrorData(int responseStatusCode, String messageKey, String code) {
        // ExceptionData is built here, so callers pass its two parts rather than an instance.
        this.exception = new ExceptionData(messageKey, code);
        this.responseStatusCode = responseStatusCode;
    }

    public ExceptionData getException() {
        return exception;
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

}
