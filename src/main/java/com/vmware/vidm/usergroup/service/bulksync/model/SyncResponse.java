/*
 * Reports the result of one bulk-sync operation: its type, an integer code, a text description,
 * and a reference back to the operation it answers, so each response can be matched to its
 * request.
 */
package com.vmware.vidm.usergroup.service.bulksync.model;

public class SyncResponse {
    private final SyncOperationType type;
    /**
     * The meaning of the code is set by whoever builds the response; nothing here checks its
     * value.
     */
    private final int code;
    private final String description;
    private final BaseSyncOperation requestReference;

    public SyncResponse(SyncOperationType type, int code, String description, final BaseSyncOperation requestReference) {
        this.type = type;
        this.code = code;
        this.description = description;
        this.requestReference = requestReference;
    }

    public SyncOperationType getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public BaseSyncOperation getRequestReference() {
        return requestReference;
    }
}
