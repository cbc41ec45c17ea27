/*
 * Asynchronous upsert and keyless read of read-only info; the read yields an Optional.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.ReadOnlyInfo;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface ReadOnlyInfoDataService {
    CompletableFuture<ReadOnlyInfo> createOrUpdateReadOnlyInfo(final ReadOnlyInfo readOnlyInfo);
    CompletableFuture<Optional<ReadOnlyInfo>> getReadOnlyInfo();
}
