/*
 * Unchecked exception that can be built with any message key, or through a factory that uses the
 * fixed key and names the missing attribute.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class RequiredAttributeNotFoundException extends FormattableRuntimeException {

    public static final String KEY_REQUIRED_ATTRIBUTE_NOT_FOUND = "required.attribute.not.found";
    public static final String PARAM_ATTRIBUTE = "attribute";

    public RequiredAttributeNotFoundException(String message) {
        super(message);
    }

    /**
     * The cast is needed because addParameter is declared to return a supertype; it succeeds
     * because the receiver was just created as this class.
     */
    public static RequiredAttributeNotFoundException withAttributeValue(String attributeValue) {
        return (RequiredAttributeNotFoundException) new RequiredAttributeNotFoundException(KEY_REQUIRED_ATTRIBUTE_NOT_FOUND)
            .addParameter(PARAM_ATTRIBUTE, attributeValue);
    }

}
