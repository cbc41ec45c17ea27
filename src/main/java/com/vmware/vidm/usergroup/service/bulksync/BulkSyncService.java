package com.vmware.vidm.usergroup.service.bulksync;

import com.vmware.vidm.usergroup.service.bulksync.model.BaseSyncOperation;
import com.vmware.vidm.usergroup.service.bulksync.model.SyncResponse;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Completes with an empty list whatever operations are passed in.
 */
@Component
public class BulkSyncService {

    /**
     * Processes the given sync operations; currently completes with no responses.
     * @param baseSyncOperations list of sync operations
     * @return a future of an empty list of sync responses
     */
    public CompletableFuture<List<SyncResponse>> process(final List<BaseSyncOperation> baseSyncOperations) {
        // The future is already complete, so stages chained on it without an executor run at once
        // on the caller's thread.
        return CompletableFuture.completedFuture(Collections.emptyList());
    }
}
