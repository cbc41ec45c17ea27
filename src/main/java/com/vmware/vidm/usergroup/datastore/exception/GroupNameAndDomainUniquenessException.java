/*
 * Wraps a cause as a PersistenceException and, through the marker interface, as a data-integrity
 * error.
 */
package com.vmware.vidm.usergroup.datastore.exception;

public class GroupNameAndDomainUniquenessException extends PersistenceException implements UserGroupDataIntegrityException {
    public GroupNameAndDomainUniquenessException(Throwable cause) {
        super(cause);
    }
}
