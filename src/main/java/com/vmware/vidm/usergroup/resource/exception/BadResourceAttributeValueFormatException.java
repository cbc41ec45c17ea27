/*
 * Defines an unchecked, formattable exception for an attribute value with an invalid format. It
 * can only be built through the static factory, which sets a fixed message key and adds the
 * attribute name as a message parameter.
 */
package com.vmware.vidm.usergroup.resource.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class BadResourceAttributeValueFormatException extends FormattableRuntimeException {
    public static final String MSG_KEY_INVALID_FORMAT = "resource.invalid.attribute.value.format";
    public static final String PARAM_ATTRIBUTE_NAME = "attribute";

    private BadResourceAttributeValueFormatException(final String msgKey) {
        super(msgKey);
    }

    public static BadResourceAttributeValueFormatException invalidAttributeValueFormat(final String attributeName) {
        return (BadResourceAttributeValueFormatException) new BadResourceAttributeValueFormatException(
                MSG_KEY_INVALID_FORMAT).addParameter(PARAM_ATTRIBUTE_NAME, attributeName);
    }
}
