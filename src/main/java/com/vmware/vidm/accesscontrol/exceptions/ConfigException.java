/*
 * Covers read, update and delete failures of configuration under three fixed keys, each reached
 * through its own static factory.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown when config related operations fail.
 *
 */
public class ConfigException extends FormattableRuntimeException {

    public static final String KEY_CONFIG_FETCH = "accesscontrol.config.fetch";
    public static final String KEY_CONFIG_UPDATE = "accesscontrol.config.update";
    public static final String KEY_CONFIG_DELETE = "accesscontrol.config.delete";

    /**
     * Takes only a key and keeps no cause or parameters, so details of an underlying failure do
     * not travel with this exception.
     */
    public ConfigException(String key) {
        super(key);
    }

    public static ConfigException readFailed() {
        return new ConfigException(KEY_CONFIG_FETCH);
    }

    public static ConfigException updateFailed() {
        return new ConfigException(KEY_CONFIG_UPDATE);
    }

    public static ConfigException deleteFailed() {
        return new ConfigException(KEY_CONFIG_DELETE);
    }
}
