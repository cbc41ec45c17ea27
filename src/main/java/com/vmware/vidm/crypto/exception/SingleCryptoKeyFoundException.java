/*
 * Unchecked exception with a fixed message key that stores the given id under the "id" parameter;
 * it has no cause and no other parameters.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SingleCryptoKeyFoundException extends FormattableRuntimeException {
    public static final String PARAM_ID = "id";
    public static final String MESSAGE_KEY =    "crypto.keys.single.key.found";

    public SingleCryptoKeyFoundException( String id) {
        super(MESSAGE_KEY);
        addParameter(PARAM_ID, id);
    }
}
