/*
 * Reports a request value that could not be converted. It carries a message key plus the parameter
 * name and target type as format parameters.
 */
package com.vmware.vidm.common.vertx.converters;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ConversionException extends FormattableRuntimeException {
    private static final long serialVersionUID = -7706755317308498965L;

    private static final String KEY_CONVERSION_ERROR = "invalid.request.value";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_TYPE = "type";

    public ConversionException(final String name, final Class<?> type, final Throwable cause) {
        super(KEY_CONVERSION_ERROR, cause);
        addParameter(PARAM_NAME, name);
        // Every enum type is reported as "Enum" instead of its own name; other types use their
        // simple name, e.g. "UUID" or "int".
        addParameter(PARAM_TYPE, type.isEnum() ? "Enum" : type.getSimpleName());
    }
}
