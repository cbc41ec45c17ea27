/*
 * Empty marker interface that lets callers catch or test for data-integrity exceptions whatever
 * their superclass.
 */
package com.vmware.vidm.usergroup.datastore.exception;

public interface UserGroupDataIntegrityException {
}
