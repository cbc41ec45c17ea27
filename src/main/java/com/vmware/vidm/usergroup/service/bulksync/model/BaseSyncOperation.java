/*
 * Base for bulk-sync operations, holding the operation type each subclass passes to its
 * constructor.
 */
package com.vmware.vidm.usergroup.service.bulksync.model;

public abstract class BaseSyncOperation {
    private final SyncOperationType type;

    public BaseSyncOperation(SyncOperationType type) {
        this.type = type;
    }

    public SyncOperationType getType() {
        return type;
    }
}
