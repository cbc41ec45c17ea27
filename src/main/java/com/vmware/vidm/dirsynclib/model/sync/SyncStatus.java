/*
 * Reports the outcome of a sync for one directory as a status plus an optional message key, with
 * fluent with* methods for building it in one expression.
 */
package com.vmware.vidm.dirsynclib.model.sync;

import com.vmware.vidm.dirsynclib.model.OperationStatus;

import java.util.UUID;

public class SyncStatus {

    private UUID directoryId;
    private OperationStatus status;
    private String messageKey;

    /**
     * Leaves messageKey null, so callers must handle a status without a message key.
     */
    public SyncStatus(UUID directoryId, OperationStatus status) {
        this.directoryId = directoryId;
        this.status = status;
    }

    public SyncStatus(UUID directoryId, OperationStatus status, String messageKey) {
        this.directoryId = directoryId;
        this.status = status;
        this.messageKey = messageKey;
    }

    public UUID getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(UUID directoryId) {
        this.directoryId = directoryId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * Each with* method delegates to its setter and returns this, mutating the same instance
     * rather than copying it.
     */
    public SyncStatus withDirectoryId(final UUID directoryId) {
        this.setDirectoryId(directoryId);
        return this;
    }

    public SyncStatus withStatus(final OperationStatus status) {
        this.setStatus(status);
        return this;
    }

    public SyncStatus withMessageKey(final String messageKey) {
        this.setMessageKey(messageKey);
        return this;
    }
}
