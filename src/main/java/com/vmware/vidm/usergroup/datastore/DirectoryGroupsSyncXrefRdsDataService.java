/*
 * Stores directory-group sync cross-reference rows and runs the lookups on them, returning each
 * result as a CompletableFuture. Save runs its work on the caller's thread, and each of the other
 * methods submits its repository call to the injected executor. Every method passes a failure to
 * the inherited convertAndThrow. Since the class extends AbstractRdsDataService,
 * DatastoreServiceAspect intercepts each of these public future-returning methods for logging and
 * metrics.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryGroupsSyncXrefDb;
import com.vmware.vidm.usergroup.model.broker.connector.DirectoryGroupsSyncXref;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DirectoryGroupsSyncXrefRdsDataService
        extends AbstractRdsDataService
        implements DirectoryGroupsSyncXrefDataService {

    private final DirectoryGroupsSyncXrefRepository repository;
    /**
     * The dbOperationsExecutor, the same bean the aspect runs its interceptions on.
     */
    private final ContextPassingExecutor executor;

    public DirectoryGroupsSyncXrefRdsDataService(final DirectoryGroupsSyncXrefRepository repository,
                                                 @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    /**
     * Unlike the other methods here, this runs on the caller's thread, not the executor. The
     * created and last-modified dates share one UTC instant.
     */
    @Override
    public CompletableFuture<DirectoryGroupsSyncXref> save(DirectoryGroupsSyncXref directoryGroupsSyncXref) {
        // The source future is already complete, so thenApply runs the save at once. Wrapping it
        // in a stage still turns a thrown exception into a failed future, which exceptionally
        // handles instead of letting it escape the method.
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        // saveAndFlush writes at once, so constraint violations surface within this call.
        return CompletableFuture.completedFuture(now).thenApply(ignored -> repository.saveAndFlush((DirectoryGroupsSyncXrefDb)
                directoryGroupsSyncXref.withCreatedDate(now)
                        .withLastModifiedDate(now)))
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity())
                ;
    }

    @Override
    public CompletableFuture<Void> deleteByDirectoryId(UUID directoryId) {
        // Removes every row of the directory. The future completes with null on success.
        return CompletableFuture.runAsync(() -> repository.deleteByDirectoryId(directoryId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<String>> getByDirectoryIdAndExternalIdentifiers(UUID directoryId, List<String> groupsExternalIdentifiers) {
        // Returns only those given external ids that already have a row for this directory.
        return CompletableFuture.supplyAsync(() -> repository.getDistinctExternalIdentifiersByDirectoryIdAndGroupExternalIdIn(directoryId, groupsExternalIdentifiers), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<DirectoryGroupsSyncXref>> getByDirectoryIdAndSyncId(UUID directoryId, UUID syncId) {
        // Returns all rows recorded for one sync run of this directory, or an empty list if none
        // exist.
        return CompletableFuture.supplyAsync(() -> repository.findAllByDirectoryIdAndSyncId(directoryId, syncId), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<String>> getGroupsDn(UUID directoryId, String baseDn, List<String> groupsDn) {
        // Returns the given group DNs that have a row under baseDn for this directory.
        return CompletableFuture.supplyAsync(() -> repository.getGroupsDnByDirectoryIdAndBaseDnAndGroupsDn(directoryId, baseDn, groupsDn), executor)
                .exceptionally(this::convertAndThrow);
    }
}
