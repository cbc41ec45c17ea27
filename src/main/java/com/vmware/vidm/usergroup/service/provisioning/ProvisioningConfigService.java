/*
 * Asynchronous contract for reading and changing provisioning configs within a tenant. Lookup by
 * id and lookup by name differ: getByName returns an Optional, while get returns the config
 * directly.
 */
package com.vmware.vidm.usergroup.service.provisioning;

import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ProvisioningConfigService {

    CompletableFuture<ProvisioningConfig> get(String tenantId, UUID configId);

    CompletableFuture<Optional<ProvisioningConfig>> getByName(final String tenantId, final String name);

    CompletableFuture<List<ProvisioningConfig>> getAll(String tenantId);

    /**
     * The flag tells the implementation whether a migration state exists for the config, which
     * picks the adapter defaults.
     */
    CompletableFuture<ProvisioningConfig> create(@Valid ProvisioningConfig config, boolean isMigrationStatePresent);

    CompletableFuture<ProvisioningConfig> update(@Valid ProvisioningConfig config);

    CompletableFuture<Void> delete(String tenantId, UUID configId);

}
