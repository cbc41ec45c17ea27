/*
 * Unchecked exception with a fixed message key that records the given id as its "id" parameter;
 * this constructor does no null check on the id.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class CryptoKeysAlreadyExistException  extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "crypto.key.already.exist";
    public static final String PARAM_ID = "id";

    public CryptoKeysAlreadyExistException(final String id) {
        super(MESSAGE_KEY);
        addParameter(PARAM_ID, id);
    }
}
