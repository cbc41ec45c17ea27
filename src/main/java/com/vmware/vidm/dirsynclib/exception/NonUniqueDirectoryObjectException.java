package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception is thrown when there are two (or more) directory objects
 * with the same External Id (or Object UUID)
 */
public class NonUniqueDirectoryObjectException
        extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "dirsynclib.directory.object.not.unique";
    public static final String NON_UNIQUE_EXTERNAL_ID = "externalId";

    /**
     * Only the shared external id is recorded, not the objects that share it, so finding them
     * needs a fresh lookup.
     */
    public NonUniqueDirectoryObjectException(final String externalId) {
        super(MESSAGE_KEY);
        addParameter(NON_UNIQUE_EXTERNAL_ID, externalId);
    }
}
