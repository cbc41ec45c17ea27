/*
 * Abstract base for LDAP data errors. It extends Exception rather than RuntimeException, so it is
 * a checked exception and callers must catch or declare its subclasses.
 */
package com.vmware.vidm.dirsynclib.datastore.exceptions;

/**
 * LDAP data service runtime exception.
 */
public abstract class BaseLdapDataException extends Exception {

    public BaseLdapDataException() {
    }

    public BaseLdapDataException(String message) {
        super(message);
    }

    public BaseLdapDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseLdapDataException(Throwable cause) {
        super(cause);
    }
}
