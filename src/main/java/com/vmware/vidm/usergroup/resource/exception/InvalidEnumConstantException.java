package com.vmware.vidm.usergroup.resource.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown if an invalid enumeration constant is specified.
 * This exception can be used when a string parameter that should be mapped to an enumeration constant can
 * not be mapped to that enumeration.
 */
public class InvalidEnumConstantException extends FormattableRuntimeException {

    public static final String MSG_KEY_INVALID_ENUM_CONSTANT = "invalid.enum.constant";

    private InvalidEnumConstantException(final String msgKey) {
        super(msgKey);
    }

    /**
     * Instantiates an exception indicating that a parameter could not be mapped
     * to an enumeration constant.
     *
     * @param parameterName name of the parameter that should be mapped.
     * @param value string value of the parameter that could not be mapped to an enum constant.
     * @return the exception instance.
     */
    public static InvalidEnumConstantException forParameterAndValue(final String parameterName, final String value) {
        return (InvalidEnumConstantException) new InvalidEnumConstantException(MSG_KEY_INVALID_ENUM_CONSTANT)
                .addParameter(parameterName, value);
    }
}
