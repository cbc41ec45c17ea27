/*
 * Unchecked exception with a fixed message key; the constructor attaches the identifier that was
 * not found under the "id" parameter and keeps no cause.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Crypto Keys not found
 */
public class CryptoKeysNotFoundException extends FormattableRuntimeException {
    public static final String PARAM_ID = "id";
    public static final String MESSAGE_KEY = "crypto.keys.not.found";

    public CryptoKeysNotFoundException(String id) {
        super(MESSAGE_KEY);
        addParameter(PARAM_ID, id);
    }
}
