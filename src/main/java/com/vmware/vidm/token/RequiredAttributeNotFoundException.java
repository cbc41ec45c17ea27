/*
 * Unchecked exception that reports a missing required attribute as a message key plus a named
 * parameter, formatted by the shared formattable exception base.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class RequiredAttributeNotFoundException extends FormattableRuntimeException {
    private static final long serialVersionUID = 7748183270114905964L;

    public static final String KEY_REQUIRED_ATTRIBUTE_NOT_FOUND = "required.attribute.not.found";
    public static final String PARAM_ATTRIBUTE = "attribute";

    public RequiredAttributeNotFoundException(String key) {
        super(key);
    }

    /**
     * Builds the exception with the fixed key and stores the attribute name under the "attribute"
     * parameter; the cast narrows what addParameter returns back to this type.
     */
    public static RequiredAttributeNotFoundException withAttributeValue(String attribute) {
        return (RequiredAttributeNotFoundException) new RequiredAttributeNotFoundException(
                KEY_REQUIRED_ATTRIBUTE_NOT_FOUND).addParameter(PARAM_ATTRIBUTE, attribute);
    }
}
