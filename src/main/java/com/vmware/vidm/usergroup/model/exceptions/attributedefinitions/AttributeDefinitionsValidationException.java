/*
 * Builds validation errors for attribute definitions, with each static factory pairing one fixed
 * message key with an exception. Three of the factories also store the offending attribute name
 * under the attributeName parameter. The constructor is private, so the seven factories are the
 * only way to create one, and each instance is tied to one of the seven keys below. The factories
 * only build the object; callers throw it themselves.
 */
package com.vmware.vidm.usergroup.model.exceptions.attributedefinitions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AttributeDefinitionsValidationException extends FormattableRuntimeException {

    /**
     * Message keys are public so other code can use the same strings the factories use; each key
     * backs exactly one factory.
     */
    public static final String KEY_MAX_NUMBER_EXCEEDED = "attributedefinition.max.number.exceeded";

    public static final String KEY_DUPLICATE_NAMES = "attributedefinition.duplicate.names.not.allowed";

    public static final String KEY_CANNOT_ADD_STANDARD_ATTRIBUTE = "attributedefinition.cannot.add.standard.attribute";

    public static final String KEY_CANNOT_MODIFY_READONLY_PROPS = "attributedefinition.cannot.modify.readonly.props";

    public static final String KEY_UNSUPPORTED_COMPLEX_CUSTOM_ATTR = "attributedefinition.unsupported.complex.custom.attribute";

    public static final String KEY_INCORRECT_SCIM_ATTRIBUTE_MAPPING = "attributedefinition.incorrect.scim.attribute.mapping";

    public static final String KEY_CANNOT_REMOVE_STANDARD_ATTR = "attributedefinition.cannot.remove.standard.attribute";

    /**
     * One parameter name is shared by every factory that reports a specific attribute, so
     * formatted messages can refer to the attribute under a single name.
     */
    public static final String PARAM_ATTRIBUTE_NAME = "attributeName";

    private AttributeDefinitionsValidationException(String messageKey) {
        super(messageKey);
    }

    public static AttributeDefinitionsValidationException withMaxNumberExceeded() {
        return new AttributeDefinitionsValidationException(KEY_MAX_NUMBER_EXCEEDED);
    }

    public static AttributeDefinitionsValidationException withDuplicateNames() {
        return new AttributeDefinitionsValidationException(KEY_DUPLICATE_NAMES);
    }

    public static AttributeDefinitionsValidationException withCannotAddStandardAttribute(String attrName) {
        // The cast is needed because the declared return type of addParameter is not this class.
        // It holds only while addParameter hands back an instance of this class, and the other two
        // attribute-named factories make the same assumption.
        return (AttributeDefinitionsValidationException) new AttributeDefinitionsValidationException(KEY_CANNOT_ADD_STANDARD_ATTRIBUTE)
                .addParameter(PARAM_ATTRIBUTE_NAME, attrName);
    }

    public static AttributeDefinitionsValidationException withCannotModifyReadOnlyProperties() {
        return new AttributeDefinitionsValidationException(KEY_CANNOT_MODIFY_READONLY_PROPS);
    }

    public static AttributeDefinitionsValidationException withUnsupportedComplexCustomAttribute(String attributeName) {
        return (AttributeDefinitionsValidationException) new AttributeDefinitionsValidationException(KEY_UNSUPPORTED_COMPLEX_CUSTOM_ATTR)
                .addParameter(PARAM_ATTRIBUTE_NAME, attributeName);
    }

    public static AttributeDefinitionsValidationException withIncorrectScimAttributeMapping(String attributeName) {
        return (AttributeDefinitionsValidationException) new AttributeDefinitionsValidationException(KEY_INCORRECT_SCIM_ATTRIBUTE_MAPPING)
                .addParameter(PARAM_ATTRIBUTE_NAME, attributeName);
        }

    public static AttributeDefinitionsValidationException withCannotRemoveStandardAttributes() {
        return new AttributeDefinitionsValidationException(KEY_CANNOT_REMOVE_STANDARD_ATTR);
    }
}
