/*
 * Unchecked wrapper for a datastore failure cause, extended by each persistence exception class in
 * this package.
 */
package com.vmware.vidm.usergroup.datastore.exception;

public class PersistenceException extends RuntimeException
{
    public PersistenceException(Throwable cause)
    {
        super(cause);
    }
}
