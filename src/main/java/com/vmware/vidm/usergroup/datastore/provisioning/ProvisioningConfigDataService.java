/*
 * Asynchronous CRUD contract for a tenant's ProvisioningConfig entries. get resolves to an empty
 * Optional when no config has that UUID, and getAll lists every config of the tenant.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ProvisioningConfigDataService {
    CompletableFuture<Optional<ProvisioningConfig>> get(String tenantId, UUID id);

    CompletableFuture<List<ProvisioningConfig>> getAll(String tenantId);

    CompletableFuture<ProvisioningConfig> create(ProvisioningConfig provisioningConfig);

    CompletableFuture<ProvisioningConfig> update(ProvisioningConfig provisioningConfig);

    CompletableFuture<Void> delete(ProvisioningConfig config);

    /**
     * Bulk deletion takes Integer config ids, not the UUIDs used by get, so callers need each
     * config's integer key.
     */
    CompletableFuture<Void> deleteAllById(final List<Integer> configIds);
}
