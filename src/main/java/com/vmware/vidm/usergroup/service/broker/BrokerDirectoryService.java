/*
 * Declares asynchronous operations on a tenant's broker directories: configuring, reading by UUID
 * or internal integer id, mapping UUIDs to internal ids, updating and deleting.
 */
package com.vmware.vidm.usergroup.service.broker;

import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.business.Directory;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface BrokerDirectoryService {

    CompletableFuture<BrokerDirectory> configureDirectory(@Valid final BrokerDirectory setup);

    CompletableFuture<BrokerDirectory> get(final String tenantId,
                                                      final UUID directoryId);

    /**
     * Returns the business Directory model, while getBrokerDirectoryByInternalId returns the
     * broker model for the same internal id.
     */
    CompletableFuture<Directory> getByInternalId(final String tenantId, final Integer internalId);

    CompletableFuture<BrokerDirectory> getBrokerDirectoryByInternalId(final String tenantId, final Integer internalId);

    /**
     * Resolves directory UUIDs within one tenant to their internal integer ids.
     */
    CompletableFuture<List<Integer>> getByTenantIdAndDirectoryIds(final String tenantId, final List<UUID> directoryId);

    CompletableFuture<BrokerDirectory> update(final String tenantId, final UUID directoryId,
                                                         @Valid final BrokerDirectory update);

    CompletableFuture<String> delete(final String tenantId,
                                     final UUID directoryId);

    /**
     * Same deletion with an extra force flag; both overloads complete with a String result.
     */
    CompletableFuture<String> delete(final String tenantId,
                                     final UUID directoryId,
                                     final boolean force);

}
