/*
 * Declares asynchronous storage for tenant-scoped directories: lookup by UUID or by name, save,
 * update and delete, plus tenant-domain queries. It also inherits windowed processing over
 * Directory from WindowProcessable.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.TenantDomains;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface DirectoryDataService extends WindowProcessable<Directory> {
    CompletableFuture<Optional<Directory>> get(String tenant, UUID id);
    CompletableFuture<Optional<Directory>> getByTenantAndName(String tenantId, String name);
    CompletableFuture<List<Directory>> getAllIncludingPendingDelete(String tenant);

    CompletableFuture<Directory> save(
            Directory directory,
            Optional<SyncClientConfiguration> syncClientConfiguration);
    CompletableFuture<Directory> update(
            Directory directory,
            boolean renameDomainOnEntities,
            Optional<SyncClientConfiguration> syncClientConfiguration);

    /**
     * Forwards to the three-argument update with Optional.empty(), so callers that have no sync
     * client configuration need not build one.
     */
    default CompletableFuture<Directory> update(Directory directory, boolean renameDomainOnEntities) {
        return update(directory, renameDomainOnEntities, Optional.empty());
    }

    CompletableFuture<Void> delete(Directory directory);

    CompletableFuture<List<TenantDomains>> findAllTenantDomainsByTenantIds(List<String> tenantIds);
    /**
     * Takes directory UUIDs and returns Integer values, so the result does not share the input's
     * id type.
     */
    CompletableFuture<List<Integer>> getByTenantIdAndDirectoryIds(String tenantId, List<UUID> directoryIds);
}
