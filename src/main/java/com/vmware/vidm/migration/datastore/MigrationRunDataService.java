/*
 * Declares asynchronous storage operations for migration runs and their metadata. Each method
 * returns a CompletableFuture, and the lookups wrap their result in an Optional.
 */
package com.vmware.vidm.migration.datastore;

import com.vmware.vidm.migration.datastore.model.MetaData;
import com.vmware.vidm.migration.datastore.model.MigrationRun;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface MigrationRunDataService {
    CompletableFuture<MigrationRun> createMigrationRun(final MigrationRun migrationRun);

    CompletableFuture<Optional<MigrationRun>> getMigrationRunById(final UUID runId);

    /**
     * Metadata is looked up by the run's UUID, which matches the runId that MetaData carries.
     */
    CompletableFuture<Optional<MetaData>> getMetaDataById(final UUID runId);

    CompletableFuture<Optional<MigrationRun>> getMigrationRunDefault();

    CompletableFuture<MigrationRun> updateMigrationRun(final MigrationRun migrationRun);

    CompletableFuture<MetaData> updateMetaData(final MetaData metaData);

    CompletableFuture<Optional<MigrationRun>> getLatestMigrationRunBackupSuccess();
}
