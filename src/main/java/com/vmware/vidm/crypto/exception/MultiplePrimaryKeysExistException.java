/*
 * Unchecked exception with a fixed message key that records the given id under the "id" parameter;
 * the constructor neither checks the id nor keeps a cause.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class MultiplePrimaryKeysExistException extends FormattableRuntimeException {
    public static final String PARAM_ID = "id";
    public static final String MESSAGE_KEY =    "multiple.primary.keys.exist";

    public MultiplePrimaryKeysExistException( String id) {
        super(MESSAGE_KEY);
        addParameter(PARAM_ID, id);
    }
}
