package com.vmware.vidm.accesscontrol;

import java.util.concurrent.CompletableFuture;

/**
 * The result arrives asynchronously, so callers must wait on the future.
 */
public interface IReadOnlyInfoService {

    CompletableFuture<ReadOnlyInfoMedia> createOrUpdateReadOnlyInfo(final ReadOnlyInfoMedia media);
}
