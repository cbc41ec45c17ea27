/*
 * Unchecked exception with a fixed message key that folds any number of strings into one "param"
 * parameter.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.ArrayUtils;

@ParametersAreNonnullByDefault
public class InvalidKeyContainerTypeException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "invalid.key.container.type";

    public InvalidKeyContainerTypeException(String... params) {
        super(MESSAGE_KEY);
        // ArrayUtils.toString wraps the values in braces, separated by commas; for example "a","b"
        // gives "{a,b}" and no arguments give "{}".
        addParameter("param", ArrayUtils.toString(params));
    }
}
