/*
 * Checked exception for directory connection failures. Each constructor forwards its message, its
 * cause or both to the base, so the cause chain can still be searched with ExceptionUtil.
 */
package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 * Runtime exception related to directory connection.
 */
public class DirectoryConnectionException extends BaseLdapDataException {
    public DirectoryConnectionException(String message) {
        super(message);
    }

    public DirectoryConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DirectoryConnectionException(Throwable cause) {
        super(cause);
    }
}
