package com.vmware.horizon.exceptions;

/**
 * Base of the errors that report a forbidden operation (HTTP 403).
 */
public abstract class AbstractForbiddenException extends HorizonRuntimeException {

    protected AbstractForbiddenException(String messageKey) {
        super(messageKey);
    }

    protected AbstractForbiddenException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
