/*
 * Kinds of change that a bulk-sync operation or response carries.
 */
package com.vmware.vidm.usergroup.service.bulksync.model;

public enum SyncOperationType {
    CREATE,
    UPDATE,
    DELETE
}
