/*
 * Stores the read-only status and keeps the in-memory cache in step with it. An update reads the
 * current record, then either merges the new reason and status into it or, if none exists, uses
 * the mapped input as a new record. It saves the result through the data service on the business
 * executor and maps the saved entity back to a media object.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.db.entity.ReadOnlyInfoDb;
import com.vmware.vidm.accesscontrol.mapper.ReadOnlyInfoMapper;
import com.vmware.vidm.accesscontrol.model.ReadOnlyInfo;
import com.vmware.vidm.accesscontrol.model.ReadOnlyStatus;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service - business layer which stores readonly status in database. Also updates the cache.
 */
@Service
public class ReadOnlyInfoService implements IReadOnlyInfoService {

    private final ReadOnlyInfoDataService readOnlyInfoDataService;
    private final ReadOnlyInfoCache readOnlyInfoCache;
    private final ContextPassingExecutor executor;

    public ReadOnlyInfoService(
            final ReadOnlyInfoDataService readOnlyInfoDataService,
            final ReadOnlyInfoCache readOnlyInfoCache,
            @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor) {
        this.readOnlyInfoDataService = readOnlyInfoDataService;
        this.readOnlyInfoCache = readOnlyInfoCache;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<ReadOnlyInfoMedia> createOrUpdateReadOnlyInfo(final ReadOnlyInfoMedia readOnlyInfoMedia) {
        // The input is mapped inside the read callback, so it is converted once whichever branch
        // runs.
        return readOnlyInfoDataService.getReadOnlyInfo().thenApply(readOnlyInfoOptional -> {
            ReadOnlyInfo readOnlyInfo = ReadOnlyInfoMapper.INSTANCE.toReadOnlyInfo(readOnlyInfoMedia);
            // Only an existing record pushes the new status and reason into the cache here; a
            // first-time create leaves the cache to its own refresh.
            if (readOnlyInfoOptional.isPresent()) {
                ReadOnlyInfo existingReadOnlyInfo = readOnlyInfoOptional.get();
                existingReadOnlyInfo.setReason(readOnlyInfo.getReason());
                existingReadOnlyInfo.setStatus(readOnlyInfo.getStatus());
                // The cache flag becomes true exactly when the status's string form equals that of
                // ON.
                readOnlyInfoCache.setReadOnly(ReadOnlyStatus.ON.toString().equals(readOnlyInfo.getStatus().toString()));
                readOnlyInfoCache.setReadOnlyReason(readOnlyInfo.getReason());
                return existingReadOnlyInfo;
            }
            return readOnlyInfo;
        }).thenComposeAsync(readOnlyInfoDataService::createOrUpdateReadOnlyInfo, executor)
                .thenComposeAsync(updatedReadOnlyInfo -> {
                    // The saved object must be a ReadOnlyInfoDb, because it is cast to that type
                    // for the mapper. The mapped media object is wrapped in an already-completed
                    // future.
                    final ReadOnlyInfoMedia updatedReadOnlyInfoMedia = ReadOnlyInfoMapper.INSTANCE.toReadOnlyInfoMedia((ReadOnlyInfoDb) updatedReadOnlyInfo);
                    return CompletableFuture.completedFuture(updatedReadOnlyInfoMedia);
                }, executor);
    }

    /**
     * An absent record resolves to null, not to an empty Optional.
     */
    @Override
    public CompletableFuture<ReadOnlyInfo> getReadOnlyInfo() {
        return readOnlyInfoDataService.getReadOnlyInfo().thenApply(readOnlyInfoOptional -> readOnlyInfoOptional.orElse(null));
    }
}
