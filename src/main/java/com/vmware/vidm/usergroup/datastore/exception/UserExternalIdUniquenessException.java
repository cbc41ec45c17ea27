/*
 * Wraps a cause as a PersistenceException marked as a UserGroupDataIntegrityException for callers
 * that catch the marker.
 */
package com.vmware.vidm.usergroup.datastore.exception;

public class UserExternalIdUniquenessException extends PersistenceException implements UserGroupDataIntegrityException {
    public UserExternalIdUniquenessException(Throwable cause) {
        super(cause);
    }
}
