/*
 * Wraps a failure cause as a PersistenceException, tagged with the UserGroupDataIntegrityException
 * marker so integrity handlers recognize it.
 */
package com.vmware.vidm.usergroup.datastore.exception;

public class UserNameAndDomainUniquenessException extends PersistenceException implements UserGroupDataIntegrityException {
    public UserNameAndDomainUniquenessException(Throwable cause) {
        super(cause);
    }
}
