/*
 * Writes and removes directory-user sync cross references. Each repository call is submitted to
 * the injected executor, and any failure reaches the caller through the returned future after
 * convertAndThrow.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryUsersSyncXrefDb;
import com.vmware.vidm.usergroup.model.broker.connector.DirectoryUsersSyncXref;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stores directory-user sync cross references.
 */
@Service
public class DirectoryUsersSyncXrefRdsDataService extends AbstractRdsDataService implements DirectoryUsersSyncXrefDataService{

	private final DirectoryUsersSyncXrefRepository repository;
	/**
	 * Injected as dbOperationsExecutor, and every repository call here is submitted to it.
	 */
	private final ContextPassingExecutor executor;

    @Autowired
    public	DirectoryUsersSyncXrefRdsDataService(final DirectoryUsersSyncXrefRepository repository,
            @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
		this.repository = repository;
        this.executor = executor;
	}

    /**
     * The date stamping and the cast to DirectoryUsersSyncXrefDb both run inside the async task. A
     * model that is not that entity type therefore fails the future with ClassCastException rather
     * than throwing to the caller.
     */
    @Override
	public CompletableFuture<DirectoryUsersSyncXref> save(DirectoryUsersSyncXref directoryUsersSyncXref) {
		// Created and last-modified dates share one UTC instant.
		LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
		// saveAndFlush runs on the db executor; a failure there reaches convertAndThrow.
		return CompletableFuture.supplyAsync(() -> this.repository.saveAndFlush(
				(DirectoryUsersSyncXrefDb) directoryUsersSyncXref.withCreatedDate(now).withLastModifiedDate(now)), executor)
				.exceptionally(this::convertAndThrow).thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Void> deleteByDirectoryId(UUID directoryId) {
        // The future completes with no value, so callers learn nothing about how many rows were
        // removed.
        return CompletableFuture.runAsync(() -> repository.deleteByDirectoryId(directoryId), executor)
                .exceptionally(this::convertAndThrow);
    }

}
