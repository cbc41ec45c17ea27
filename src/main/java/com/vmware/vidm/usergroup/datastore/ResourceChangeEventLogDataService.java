/*
 * Declares asynchronous single and bulk creation, time-windowed paged reads, and cutoff-based
 * deletion of resource change event logs.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

public interface ResourceChangeEventLogDataService {
    CompletableFuture<ResourceChangeEventLog> create(ResourceChangeEventLog changeEventLog);

    CompletableFuture<List<ResourceChangeEventLog>> createAll(List<ResourceChangeEventLog> changeEventLogs);

    CompletableFuture<Slice<ResourceChangeEventLog>> getAll(
            @Nonnull String tenantId,
            @Nullable LocalDateTime startTime,
            @Nonnull LocalDateTime endTime,
            @Nonnull ProvisioningResourceType resourceType,
            @Nonnull Pageable pageable
    );

    /**
     * Has no tenant parameter, unlike getAll.
     */
    CompletableFuture<Integer> deleteAll(LocalDateTime cutoff);
}
