/*
 * Builds a runtime exception that reports a missing attribute definition through a message key,
 * with the name that was looked up attached as a parameter for formatting the message.
 */
package com.vmware.vidm.usergroup.model.exceptions.attributedefinitions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * The constructor is private, so instances come only from withAttributeName, which always attaches
 * the name under "attributeDefinitionName".
 */
public class AttributeDefinitionNotFoundException extends FormattableRuntimeException {

    public static final String MSG_KEY_ATTRIBUTE_DEFINITION_NOT_FOUND = "attributedefinition.not.found";

    /**
     * Despite the constant's name, the value stored under it is the attribute name passed to
     * withAttributeName, not an id.
     */
    public static final String PARAM_ID = "attributeDefinitionName";

    private AttributeDefinitionNotFoundException(String messageKey) {
        super(messageKey);
    }

    public static AttributeDefinitionNotFoundException withAttributeName(String attributeName) {
        // The cast narrows the chained addParameter result back to this type, so callers get the
        // specific exception.
        return (AttributeDefinitionNotFoundException) new AttributeDefinitionNotFoundException(MSG_KEY_ATTRIBUTE_DEFINITION_NOT_FOUND)
                .addParameter(PARAM_ID, attributeName);
    }
}
