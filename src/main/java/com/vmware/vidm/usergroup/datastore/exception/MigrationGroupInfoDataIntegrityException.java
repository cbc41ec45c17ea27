/*
 * Wraps a cause as a PersistenceException that also implements the UserGroupDataIntegrityException
 * marker for integrity handling.
 */
package com.vmware.vidm.usergroup.datastore.exception;

public class MigrationGroupInfoDataIntegrityException extends PersistenceException implements UserGroupDataIntegrityException {
    public MigrationGroupInfoDataIntegrityException(Throwable cause) {
        super(cause);
    }
}
