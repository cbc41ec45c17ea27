package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.ReadOnlyInfo;

import java.util.concurrent.CompletableFuture;

/**
 * The result arrives asynchronously, so callers must wait on the future.
 */
public interface IReadOnlyInfoService {

    CompletableFuture<ReadOnlyInfoMedia> createOrUpdateReadOnlyInfo(final ReadOnlyInfoMedia media);

    /**
     * The stored read-only info, or null when none is stored.
     */
    CompletableFuture<ReadOnlyInfo> getReadOnlyInfo();
}
