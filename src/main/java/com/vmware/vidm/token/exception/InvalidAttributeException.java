/*
 * Runtime exception for an incorrect attribute value, built from a message key plus an attribute
 * parameter.
 */
package com.vmware.vidm.token.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidAttributeException extends FormattableRuntimeException {
    private static final long serialVersionUID = 7748183270114905964L;
    
    public static final String KEY_INVALID_ATTRIBUTE = "incorrect.attribute.value";
    public static final String PARAM_ATTRIBUTE = "attribute";

    public InvalidAttributeException(String key) {
        super(key);
    }

    /**
     * Creates the exception with the incorrect.attribute.value key, adds the given value under
     * attribute, and casts the addParameter result back to this type.
     */
    public static InvalidAttributeException withAttributeValue(String value) {

        return (InvalidAttributeException) (new InvalidAttributeException(KEY_INVALID_ATTRIBUTE)
                .addParameter(PARAM_ATTRIBUTE, value));
    }

}
