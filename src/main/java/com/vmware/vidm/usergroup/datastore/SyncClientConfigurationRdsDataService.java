/*
 * Gives async access to sync client configurations: each method hands its repository call to the
 * dbOperationsExecutor and returns a CompletableFuture. Reads go through the read-only repository
 * and cast the stored entities to the SyncClientConfiguration business type. Writes go through the
 * JPA repository and cast the business object to SyncClientConfigurationDb, so callers must pass
 * that entity class. Each async chain routes failures through convertAndThrow from the base class.
 * save accepts only objects without an internal id, and update only objects that have one.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.readonly.datastore.SyncClientConfigurationReadOnlyRepository;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SyncClientConfigurationRdsDataService extends AbstractRdsDataService
        implements SyncClientConfigurationDataService {
    /**
     * Write-side repository. Reads use readOnlyRepository, and every repository call runs on
     * executor rather than on the caller's thread.
     */
    private final SyncClientConfigurationRepository repository;
    private final SyncClientConfigurationReadOnlyRepository readOnlyRepository;
    private final ContextPassingExecutor executor;

    @Autowired
    public SyncClientConfigurationRdsDataService(SyncClientConfigurationRepository repository,
                                                 SyncClientConfigurationReadOnlyRepository readOnlyRepository,
                                                 @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.repository = repository;
        this.readOnlyRepository = readOnlyRepository;
        this.executor = executor;
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Optional<SyncClientConfiguration>> get(final String tenantId,
                                                                    final String clientId) {
        // Lookup failures pass through convertAndThrow before the cast, and a missing row yields
        // an empty Optional rather than a failure.
        return CompletableFuture.supplyAsync(() -> readOnlyRepository.findByTenantIdAndClientId(tenantId, clientId), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(optional -> optional.map(SyncClientConfiguration.class::cast));
    }

    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<List<SyncClientConfiguration>> getAll(final String tenantId) {
        // Here the cast runs before exceptionally, so a failing cast also passes through
        // convertAndThrow.
        return CompletableFuture.supplyAsync(() -> readOnlyRepository.findByTenantId(tenantId), executor)
                .thenApply(syncClientConfigurations -> syncClientConfigurations.stream()
                        .map(SyncClientConfiguration.class::cast)
                        .collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<SyncClientConfiguration> save(final SyncClientConfiguration syncClientConfiguration) {
        // The cast happens on the calling thread, so any other implementation type throws
        // ClassCastException at once instead of failing the future. A present internal id returns
        // an already failed future and writes nothing.
        if ((((SyncClientConfigurationDb) syncClientConfiguration).getInternalId()) != null) {
            return CompletableFutures.failed(new IllegalArgumentException("SyncClientConfiguration being saved " +
                    "cannot have internal id already present."));
        }
        // One UTC timestamp is taken before the async step, so the created and last-modified dates
        // come out equal.
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());

        // The with-calls run inside the task on the executor thread, and
        // thenApply(Function.identity()) only widens the entity result to the business type.
        return CompletableFuture.supplyAsync(() -> repository.save((SyncClientConfigurationDb) syncClientConfiguration
                .withCreatedDate(now)
                .withLastModifiedDate(now)), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<SyncClientConfiguration> update(final SyncClientConfiguration syncClientConfiguration) {
        // Mirrors the save check: without an internal id the future fails at once and nothing is
        // saved.
        if ((((SyncClientConfigurationDb) syncClientConfiguration).getInternalId()) == null) {
            return CompletableFutures.failed(new IllegalArgumentException("SyncClientConfiguration being updated " +
                    "cannot have internal id absent."));
        }
        // Only the last-modified date is refreshed, and it is taken when the task runs; the
        // created date carried by the object is saved as given.
        return CompletableFuture.supplyAsync(() -> repository.save((SyncClientConfigurationDb) syncClientConfiguration
                .withLastModifiedDate(LocalDateTime.now(Clock.systemUTC()))), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @Override
    public CompletableFuture<Void> delete(final SyncClientConfiguration syncClientConfiguration) {
        // runAsync yields a Void future, and a failed delete goes through convertAndThrow.
        return CompletableFuture.runAsync(() -> repository.delete((SyncClientConfigurationDb) syncClientConfiguration), executor)
                .exceptionally(this::convertAndThrow);
    }


    @Override
    @Transactional(readOnly = true)
    public CompletableFuture<Page<SyncClientConfiguration>> getAllSyncClientConfigsAfterTokenExpiry(LocalDateTime tokenExpiry,
                                                                                                    Pageable page) {
        // Returns configurations whose access token expires after tokenExpiry, oldest created
        // first. Page.map casts each element and keeps the page metadata.
        return CompletableFuture.supplyAsync(() -> readOnlyRepository.findAllByAccessTokenExpiryIsAfterOrderByCreatedDateAsc(tokenExpiry, page), executor)
                .thenApply(syncClientConfigurations -> syncClientConfigurations.map(SyncClientConfiguration.class::cast))
                .exceptionally(this::convertAndThrow);
    }
}
