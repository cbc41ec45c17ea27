/*
 * Persists migration runs and their metadata asynchronously, running each repository call on the
 * injected executor so callers get a CompletableFuture instead of blocking. Every method follows
 * the same chain: supplyAsync runs the query or save, exceptionally routes any failure through the
 * inherited convertAndThrow, and a later stage logs the result or wraps it. Write methods need the
 * argument to already be the entity class, because they cast it instead of copying it. Lookups
 * cast the row to its model interface and wrap it in Optional.ofNullable, so a missing row gives
 * an empty Optional rather than an error.
 */
package com.vmware.vidm.migration.datastore;

import com.vmware.vidm.accesscontrol.db.AbstractDataServiceImpl;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.migration.datastore.entity.MetaDataDb;
import com.vmware.vidm.migration.datastore.entity.MigrationRunDb;
import com.vmware.vidm.migration.datastore.model.MetaData;
import com.vmware.vidm.migration.datastore.model.MigrationRun;
import com.vmware.vidm.migration.datastore.model.MigrationStatus;
import com.vmware.vidm.migration.datastore.repository.MetaDataRepository;
import com.vmware.vidm.migration.datastore.repository.MigrationRunRepository;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Migration Run Data Service contains logic to access and modify migration run related data
 */
@Service
public class MigrationRunDataServiceImpl extends AbstractDataServiceImpl
        implements MigrationRunDataService {

    private static final Logger log = LoggerFactory.getLogger(
            MigrationRunDataServiceImpl.class);

    private final MigrationRunRepository migrationRunRepository;
    private final MetaDataRepository metaDataRepository;
    /**
     * Runs every repository call; the qualifier picks the bean named dbOperationsExecutor, so
     * database work leaves the caller's thread.
     */
    private final ContextPassingExecutor executor;

    public MigrationRunDataServiceImpl(
            MigrationRunRepository migrationRunRepository,
            MetaDataRepository metaDataRepository,
            @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
        this.migrationRunRepository = migrationRunRepository;
        this.metaDataRepository = metaDataRepository;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<MigrationRun> createMigrationRun(final MigrationRun migrationRun) {
        log.info("Creating migration run entry with runId: {}", migrationRun.getRunId());
        return CompletableFuture.supplyAsync(() -> {
            // The conversion runs inside the task, so a non-entity argument fails the returned
            // future instead of throwing from this method.
            MigrationRunDb migrationRunDb = asMigrationRunDb(migrationRun);
            // saveAndFlush pushes the insert to the database inside the task, so constraint errors
            // fail this future rather than a later flush.
            return migrationRunRepository.saveAndFlush(migrationRunDb);
        }, executor).exceptionally(
                throwable -> convertAndThrow(throwable)).thenApply(createdMigrationRun -> {
                    // Reached only when the save succeeded, because a failure from the
                    // exceptionally stage skips this thenApply.
                    log.info("Successfully created migration run entry with runId: {}",
                            createdMigrationRun.getRunId());
                    return createdMigrationRun;
        });
    }

    @Override
    public CompletableFuture<MigrationRun> updateMigrationRun(final MigrationRun migrationRun) {
        log.debug("Updating migration run entry with runId: {}", migrationRun.getRunId());
        return CompletableFuture.supplyAsync(() -> {
            MigrationRunDb migrationRunDb = asMigrationRunDb(migrationRun);
            // withLastModifiedTime stamps the same instance the caller passed in with the current
            // UTC time; startTime is saved exactly as supplied.
            return  migrationRunRepository.saveAndFlush(migrationRunDb.withLastModifiedTime());
        }, executor).exceptionally(
                throwable -> convertAndThrow(throwable)).thenApply(updatedMigrationRun -> {
                    log.info("Successfully updated migration run entry with runId: {} and status: {}",
                            updatedMigrationRun.getRunId(), updatedMigrationRun.getStatus());
                    return updatedMigrationRun;
                });
    }


    @Override
    public CompletableFuture<MetaData> updateMetaData(final MetaData metaData) {
        log.info("Updating meta data entry with runId: {}", metaData.getRunId());
        return CompletableFuture.supplyAsync(() -> {
            // The direct cast means any MetaData that is not a MetaDataDb fails the future with
            // ClassCastException, with no custom message as in asMigrationRunDb.
            return metaDataRepository.saveAndFlush((MetaDataDb) metaData);
        }, executor).exceptionally(
                throwable -> convertAndThrow(throwable)).thenApply(updatedMetaData -> {
                    log.info("Successfully updated metadata with runId: {}", updatedMetaData.getRunId());
                    return updatedMetaData;
                });
    }


    @Override
    public CompletableFuture<Optional<MigrationRun>> getMigrationRunById(final UUID runId) {


        // Casting null yields null, so a missing row passes the cast and becomes Optional.empty().
        // The cast sits before exceptionally, so a cast failure is also routed through
        // convertAndThrow.
        return CompletableFuture.supplyAsync(
                () -> migrationRunRepository.findByRunId(runId), executor).thenApply(
                MigrationRun.class::cast).exceptionally(
                throwable -> convertAndThrow(throwable)).thenApply(Optional::ofNullable);
    }


    @Override
    public CompletableFuture<Optional<MetaData>> getMetaDataById(final UUID runId) {


        // Same chain as getMigrationRunById, applied to the metadata repository.
        return CompletableFuture.supplyAsync(
                () -> metaDataRepository.findByRunId(runId), executor).thenApply(
                MetaData.class::cast).exceptionally(
                throwable -> convertAndThrow(throwable)).thenApply(Optional::ofNullable);
    }


    @Override
    public CompletableFuture<Optional<MigrationRun>> getMigrationRunDefault() {
        // Returns the run with the latest startTime, or an empty Optional when the table has no
        // rows.
        return CompletableFuture.supplyAsync(
                migrationRunRepository::findFirstByOrderByStartTimeDesc, executor).thenApply(
                MigrationRun.class::cast).exceptionally(
                throwable -> convertAndThrow(throwable)).thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Optional<MigrationRun>> getLatestMigrationRunBackupSuccess() {
        // Orders by lastModifiedTime, not startTime, so a run that reached BACKUP_SUCCESS most
        // recently wins even if it started earlier.
        return CompletableFuture.supplyAsync(
                () -> migrationRunRepository.findFirstByStatusOrderByLastModifiedTimeDesc(
                        MigrationStatus.BACKUP_SUCCESS), executor).thenApply(
                MigrationRun.class::cast).exceptionally(
                throwable -> convertAndThrow(throwable)).thenApply(Optional::ofNullable);
    }


    /**
     * Returns the same instance without copying, so later changes such as withLastModifiedTime
     * modify the caller's object. A null argument also fails the instanceof test, and building the
     * message then throws NullPointerException.
     */
    private MigrationRunDb asMigrationRunDb(final Object obj) {
        if (obj instanceof MigrationRunDb) {
            return (MigrationRunDb) obj;
        } else {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
    }
}
