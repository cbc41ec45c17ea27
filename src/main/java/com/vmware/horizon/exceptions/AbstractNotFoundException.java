package com.vmware.horizon.exceptions;

/**
 * Base of the errors that report a missing resource (HTTP 404).
 */
public abstract class AbstractNotFoundException extends HorizonRuntimeException {

    protected AbstractNotFoundException(String messageKey) {
        super(messageKey);
    }

    protected AbstractNotFoundException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
