package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 * Thrown when a directory query fails or its result can't be used.
 */
public class QueryException extends BaseLdapDataException {

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryException(Throwable cause) {
        super(cause);
    }
}
