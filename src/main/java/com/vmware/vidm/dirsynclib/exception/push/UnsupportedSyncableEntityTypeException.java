/*
 * Error raised for a syncable entity type that is not handled; the constructor fixes the message
 * key and records the rejected type under the parameter name type.
 */
package com.vmware.vidm.dirsynclib.exception.push;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception indicating an unsupported syncable entity type
 */
public class UnsupportedSyncableEntityTypeException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "dirsynclib.unsupported.syncable.entity.type";
    public static final String MESSAGE_TYPE = "type";

    public UnsupportedSyncableEntityTypeException(String type) {
        super(MESSAGE_KEY);
        addParameter(MESSAGE_TYPE, type);
    }
}
