/*
 * Unchecked exception that always uses one fixed message key; its constructors differ only in
 * whether an "id" parameter and a cause are attached.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidAlgorithmException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "invalid.algorithm";
    public static final String PARAM_ID = "id";

    /**
     * Adds no parameter, for callers with no value to report.
     */
    public InvalidAlgorithmException() {
        super(MESSAGE_KEY);
    }

    public InvalidAlgorithmException(String value) {
        super(MESSAGE_KEY);
        addParameter(PARAM_ID, value);
    }

    public InvalidAlgorithmException(String value, Throwable cause) {
        super(MESSAGE_KEY, cause);
        addParameter(PARAM_ID, value);
    }
}
