/*
 * Signals a missing or invalid access-control configuration with a formattable exception. Callers
 * normally use the two factories, which supply one of two fixed message keys.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidConfigException extends FormattableRuntimeException {
    public static final String KEY_CONFIG_NOT_FOUND = "accesscontrol.config.invalid";
    public static final String KEY_CONFIG_INVALID_VALUE = "accesscontrol.config.value.invalid";

    /**
     * The public constructor accepts any key string as is.
     */
    public InvalidConfigException(String key) {
        super(key);
    }

    public static InvalidConfigException configNotFound() {
        return new InvalidConfigException(KEY_CONFIG_NOT_FOUND);
    }

    public static InvalidConfigException invalidConfigValue() {
        return new InvalidConfigException(KEY_CONFIG_INVALID_VALUE);
    }
}
