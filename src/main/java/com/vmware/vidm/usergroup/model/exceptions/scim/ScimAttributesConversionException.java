/*
 * Runtime exceptions for SCIM attribute conversion failures, each built by a static factory around
 * one message key. One overload adds the failing attribute as a parameter. A separate key covers
 * requests that pass two attributes at once.
 */
package com.vmware.vidm.usergroup.model.exceptions.scim;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception for conversion SCIM attributes
 */
public class ScimAttributesConversionException extends FormattableRuntimeException {
    public static final String MSG_KEY_SCIM_CONVERSION = "scim.error.fail.attributes.conversion";
    public static final String MSG_KEY_BOTH_ATTRIBUTES_PASSED = "scim.error.fail.both.attributes.passed";

    /* constants corresponding to placeholders in i18n bundle */
    public static final String PARAM_ATTRIBUTE = "attribute";

    public ScimAttributesConversionException(String key) {
        super(key);
    }
    
    /**
     * The no-argument overload uses the conversion key without an attribute, so the placeholder
     * stays unfilled.
     */
    public static ScimAttributesConversionException withFailConversion() {
        return new ScimAttributesConversionException(MSG_KEY_SCIM_CONVERSION); 
    }
    
    /**
     * Same key as the overload above, plus the attribute name under PARAM_ATTRIBUTE. The cast
     * narrows the result of addParameter back to this type.
     */
    public static ScimAttributesConversionException withFailConversion(final String attribute) {
        return (ScimAttributesConversionException)new ScimAttributesConversionException(MSG_KEY_SCIM_CONVERSION)
                .addParameter(PARAM_ATTRIBUTE, attribute); 
    }

    /**
     * Used when both of two mutually exclusive attributes are passed.
     */
    public static ScimAttributesConversionException withBothAttributesPassed() {
        return new ScimAttributesConversionException(MSG_KEY_BOTH_ATTRIBUTES_PASSED);
    }
}
