/*
 * A mutable Jackson bean with no checks between its fields: a caller may set any combination.
 * Unknown JSON properties are ignored when reading. Arrays and objects are stored and returned as
 * given.
 */
package com.vmware.horizon.connector.management.rest.media.syncprofile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.horizon.connector.model.SyncRunResult;

import java.util.UUID;

/**
 * Outcome of one sync execution: whether it succeeded, the run result when one was computed, and
 * on failure the message key with its arguments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorSyncResult {

    /**
     * A primitive, so a new result reads as failed until setSuccess(true) is called.
     */
    private boolean success;
    private SyncRunResult syncRunResult;
    private String syncResultMessageKey;
    private String[] keyArgs;
    /**
     * Id of the sync execution this result belongs to; null until set.
     */
    private UUID syncExecutionUUID;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public SyncRunResult getSyncRunResult() {
        return syncRunResult;
    }

    public void setSyncRunResult(SyncRunResult syncRunResult) {
        this.syncRunResult = syncRunResult;
    }

    public String getSyncResultMessageKey() {
        return syncResultMessageKey;
    }

    public void setSyncResultMessageKey(String syncResultMessageKey) {
        this.syncResultMessageKey = syncResultMessageKey;
    }

    public String[] getKeyArgs() {
        return keyArgs;
    }

    /**
     * Stored by reference, so later changes to the caller's array show through getKeyArgs.
     */
    public void setKeyArgs(String[] keyArgs) {
        this.keyArgs = keyArgs;
    }

    public UUID getSyncExecutionUUID() {
        return syncExecutionUUID;
    }

    public void setSyncExecutionUUID(UUID syncExecutionUUID) {
        this.syncExecutionUUID = syncExecutionUUID;
    }
}
