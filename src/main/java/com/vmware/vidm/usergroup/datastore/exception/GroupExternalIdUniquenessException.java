/*
 * Wraps a failure cause as a PersistenceException that also carries the
 * UserGroupDataIntegrityException marker.
 */
package com.vmware.vidm.usergroup.datastore.exception;

public class GroupExternalIdUniquenessException extends PersistenceException implements UserGroupDataIntegrityException {
    public GroupExternalIdUniquenessException(Throwable cause) {
        super(cause);
    }
}
