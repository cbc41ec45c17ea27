/*
 * Runs each read and write of migration state rows as a task on the injected database executor and
 * hands back a future. Writes go through the repository, while the lookup by tenant and target
 * system goes through the read-only repository. Create and update set the dates on the caller's
 * own object before the task is queued, so those fields are already changed when the method
 * returns. Any failure inside a task is routed through convertAndThrow from the base class.
 */
package com.vmware.vidm.usergroup.datastore.migration;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.AbstractRdsDataService;
import com.vmware.vidm.usergroup.datastore.MigrationStateRepository;
import com.vmware.vidm.usergroup.datastore.entity.migration.MigrationStateDb;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;
import com.vmware.vidm.usergroup.readonly.datastore.MigrationStateReadOnlyRepository;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the migration state of each target system of a tenant. Every method casts between
 * MigrationState and MigrationStateDb, so passing any other implementation fails with
 * ClassCastException.
 */
@Service
public class MigrationStateRdsDataService extends AbstractRdsDataService implements MigrationStateDataService {

    private final MigrationStateRepository repository;
    private final MigrationStateReadOnlyRepository readOnlyRepository;
    private final ContextPassingExecutor executor;

    @Autowired
    public MigrationStateRdsDataService(MigrationStateRepository repository,
                                        MigrationStateReadOnlyRepository readOnlyRepository,
                                        @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.repository = repository;
        this.readOnlyRepository = readOnlyRepository;
        this.executor = executor;
    }

    /**
     * A state without an id gets a random one. Created and modified dates get the same UTC time.
     */
    @Override
    public CompletableFuture<MigrationState> create(MigrationState migrationState) {
        final MigrationStateDb migrationStateDb = (MigrationStateDb) migrationState;
        // Only a null id is replaced; an id set by the caller is kept, so a duplicate id goes to
        // the database as given.
        if (migrationStateDb.getId() == null) {
            migrationStateDb.setId(UUID.randomUUID());
        }
        // The clock is read once for both dates, so a new row has createdDate equal to
        // lastModifiedDate.
        final LocalDateTime now = RepositoryUtil.getCurrentDateTime();
        migrationStateDb.setCreatedDate(now);
        migrationStateDb.setLastModifiedDate(now);
        // Callers should use the returned object, because save may return a different instance
        // from the one passed in; the identity step only widens the type to MigrationState.
        return CompletableFuture.supplyAsync(() -> repository.save(migrationStateDb), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<MigrationState> update(MigrationState migrationState) {
        final MigrationStateDb migrationStateDb = (MigrationStateDb) migrationState;
        // Only the modified date is refreshed, and createdDate is left as loaded, since its column
        // is not updatable. A stale version makes the save fail through convertAndThrow.
        migrationStateDb.setLastModifiedDate(RepositoryUtil.getCurrentDateTime());
        return CompletableFuture.supplyAsync(() -> repository.save(migrationStateDb), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Optional<MigrationState>> getByTargetSystemName(final String tenantId,
                                                                           String targetSystemName) {
        // An empty Optional means the tenant has no state stored for that target system name.
        return CompletableFuture.supplyAsync(() ->
                        readOnlyRepository.findByTenantIdAndTargetSystemName(tenantId, targetSystemName), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> deleteByTenantId(final String tenantId) {
        // Removes every migration state row of the tenant; the future completes with null once the
        // delete task has finished.
        return CompletableFuture.runAsync(() -> repository.deleteByTenantId(tenantId), executor)
                .exceptionally(this::convertAndThrow);
    }
}
