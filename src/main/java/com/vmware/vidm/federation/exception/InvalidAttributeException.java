/*
 * Unchecked, formattable error for an attribute value that was rejected. It also implements
 * FormattableLoginError, so it can be passed wherever login handling expects that type.
 */
package com.vmware.vidm.federation.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.federation.login.FormattableLoginError;

public class InvalidAttributeException extends FormattableRuntimeException implements FormattableLoginError {
    public static final String PARAM_ATTRIBUTE_VALUE = "attributeValue";
    public static final String PARAM_ATTRIBUTE_NAME = "attributeName";
    public static final String MESSAGE_KEY = "invalid.attribute";

    public InvalidAttributeException(final String message) {
        super(message);
    }

    public static InvalidAttributeException withAttributeNameAndValue(final String attributeName, final String attributeValue) {
        // Attaches the name and the value under separate parameter keys, so the message key can
        // refer to each one. For example, name "email" and value "x" give two parameters.
        return (InvalidAttributeException) new InvalidAttributeException(MESSAGE_KEY)
                .addParameter(PARAM_ATTRIBUTE_NAME, attributeName)
                .addParameter(PARAM_ATTRIBUTE_VALUE, attributeValue);
    }
}
