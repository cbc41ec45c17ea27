/*
 * Reports that a sync execution could not be found, either for a specific UUID or, through
 * withLast, when no particular id was requested.
 */
package com.vmware.vidm.usergroup.model.exceptions.syncexecution;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class SyncExecutionNotFoundException extends FormattableRuntimeException {

    /**
     * Private constructor; both factories pass MSG_KEY_NOT_FOUND, so every instance shares one
     * key.
     */
    private SyncExecutionNotFoundException(String message) {
        super(message);
    }

    public static final String MSG_KEY_NOT_FOUND = "sync.execution.not.found";

    public static final String PARAM_SYNC_EXECUTION_ID = "syncExecutionId";

    public static SyncExecutionNotFoundException withSyncExecutionId(UUID syncExecutionId) {
        return (SyncExecutionNotFoundException) new SyncExecutionNotFoundException(MSG_KEY_NOT_FOUND)
                .addParameter(PARAM_SYNC_EXECUTION_ID, syncExecutionId);
    }

    /**
     * Keeps the same key and parameter name as withSyncExecutionId so formatting stays uniform,
     * but supplies no execution id from the caller.
     */
    public static SyncExecutionNotFoundException withLast() {
        return (SyncExecutionNotFoundException) new SyncExecutionNotFoundException(MSG_KEY_NOT_FOUND)
                .addParameter(PARAM_SYNC_EXECUTION_ID, "");
    }
}
