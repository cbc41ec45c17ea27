/*
 * Wraps each repository call for provisioning configurations in a future that runs on the database
 * executor. Reads widen the returned entities to ProvisioningConfig. Create and update set the
 * dates on the passed object before scheduling the save. Failures inside a task pass through the
 * base class's convertAndThrow.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.AbstractRdsDataService;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningConfigDb;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the provisioning configurations of tenants. Every method casts between
 * ProvisioningConfig and ProvisioningConfigDb, so passing any other implementation fails with
 * ClassCastException.
 */
@Service
public class ProvisioningConfigRdsDataService extends AbstractRdsDataService implements ProvisioningConfigDataService {

    private final ProvisioningConfigRepository repository;
    private final ContextPassingExecutor executor;

    @Autowired
    public ProvisioningConfigRdsDataService(ProvisioningConfigRepository repository,
                                            @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Optional<ProvisioningConfig>> get(String tenantId, UUID id) {
        // The lookup needs both the tenant and the UUID, so the UUID of another tenant's
        // configuration yields an empty Optional.
        return CompletableFuture.supplyAsync(() -> repository.findByTenantIdAndId(tenantId, id), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(optional -> optional.map(ProvisioningConfig.class::cast));
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<ProvisioningConfig>> getAll(String tenantId) {
        // Here convertAndThrow comes after the mapping step, so a failure while mapping also
        // passes through it; in get, the mapping follows it instead.
        return CompletableFuture.supplyAsync(() -> repository.findAllByTenantId(tenantId), executor)
                .<List<ProvisioningConfig>>thenApply(configs -> configs.stream()
                        .map(ProvisioningConfig.class::cast)
                        .collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow);
    }

    /**
     * A configuration without an id gets a random one. Created and modified dates get the same UTC
     * time.
     */
    @Override
    public CompletableFuture<ProvisioningConfig> create(ProvisioningConfig provisioningConfig) {
        final ProvisioningConfigDb configDb = (ProvisioningConfigDb) provisioningConfig;
        // A null id gets a random UUID, and a caller-supplied id is kept as given.
        if (configDb.getId() == null) {
            configDb.setId(UUID.randomUUID());
        }
        final LocalDateTime now = RepositoryUtil.getCurrentDateTime();
        configDb.setCreatedDate(now);
        configDb.setLastModifiedDate(now);
        // Use the returned object rather than the argument, since save may hand back a different
        // instance.
        return CompletableFuture.supplyAsync(() -> repository.save(configDb), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<ProvisioningConfig> update(ProvisioningConfig provisioningConfig) {
        final ProvisioningConfigDb configDb = (ProvisioningConfigDb) provisioningConfig;
        // Only lastModifiedDate changes here. The inherited version makes a save against a stale
        // copy fail, and that failure surfaces through convertAndThrow.
        configDb.setLastModifiedDate(RepositoryUtil.getCurrentDateTime());
        return CompletableFuture.supplyAsync(() -> repository.save(configDb), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Void> delete(ProvisioningConfig config) {
        // The cast runs inside the task, so an argument that is not a ProvisioningConfigDb fails
        // the returned future instead of throwing at the call.
        return CompletableFuture.runAsync(() -> repository.delete((ProvisioningConfigDb) config), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> deleteAllById(final List<Integer> configIds) {
        // Takes the integer repository keys, not the UUIDs; an empty list deletes nothing.
        return CompletableFuture.runAsync(() -> repository.deleteAllById(configIds), executor)
                .exceptionally(this::convertAndThrow);
    }
}
