/*
 * Unchecked exception whose message key is chosen by the caller, with an optional cause and an
 * optional value attached under the "id" parameter.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AsymmetricCryptoServiceException extends FormattableRuntimeException {
    public static final String PARAM_ID = "id";
    public AsymmetricCryptoServiceException(String key) {
        super(key);
    }

    /**
     * Passing a value adds exactly one parameter named "id"; the constructors without a value add
     * none.
     */
    public AsymmetricCryptoServiceException(String key, String value) {
        super(key);
        addParameter(PARAM_ID, value);
    }

    public AsymmetricCryptoServiceException(String key, Throwable cause) {
        super(key, cause);
    }

    public AsymmetricCryptoServiceException(String key, String value, Throwable cause) {
        super(key, cause);
        addParameter(PARAM_ID, value);
    }

}
