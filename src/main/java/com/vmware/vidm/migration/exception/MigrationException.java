/*
 * Base type of every migration exception shown here. It passes a message key and an optional cause
 * to FormattableRuntimeException, from which subclasses inherit addParameter for named message
 * values.
 */
package com.vmware.vidm.migration.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class MigrationException extends FormattableRuntimeException {
    public MigrationException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    public MigrationException(String messageKey) {
        super(messageKey);
    }
}
