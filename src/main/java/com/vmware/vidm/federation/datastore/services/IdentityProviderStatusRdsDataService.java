/*
 * Reads and writes identity provider status records through IdentityProviderStatusRepository and
 * returns CompletableFutures whose failures go through convertAndThrow. The tenant query and the
 * get lookup run on the dbOperationsExecutor. add and update call saveAndFlush on the calling
 * thread and wrap the saved entity in an already completed future. Arguments and the results of
 * their with... calls are cast to the Db entity types, so they must be instances of those types,
 * such as the ones the factory methods here return.
 */
package com.vmware.vidm.federation.datastore.services;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.datastore.IdentityProviderStatusDataService;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderDb;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderStatusDb;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderDetails;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatus;
import com.vmware.vidm.federation.datastore.repository.IdentityProviderStatusRepository;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class IdentityProviderStatusRdsDataService extends AbstractRdsDataService implements IdentityProviderStatusDataService {

    private static final Logger log = LoggerFactory.getLogger(IdentityProviderStatusRdsDataService.class);

    private final IdentityProviderStatusRepository repository;
    private final ContextPassingExecutor executor;

    @Autowired
    public IdentityProviderStatusRdsDataService(final IdentityProviderStatusRepository repository,
            @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    /**
     * Factory methods that return new, unsaved entity instances typed as the model interfaces.
     */
    public IdentityProviderStatus anIdentityProviderStatus() {
        return new IdentityProviderStatusDb();
    }

    public IdentityProvider anIdentityProvider() {
        return new IdentityProviderDb();
    }

    /**
     * Returns the tenant's providers that have a status row, as IdentityProviderDetails
     * projections. The repository's inner join leaves out providers without a status row.
     */
    public CompletableFuture<List<IdentityProviderDetails>> getAllByTenantId(final String tenantId) {
        return CompletableFuture.supplyAsync(() -> repository.findByTenantId(tenantId), executor)
                .thenApply(result -> result.stream()
                        .map(IdentityProviderDetails.class::cast)
                        .collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow)
                .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * The record is saved with version 1 and a created date, and the flush writes it at once.
     * saveAndFlush runs before the future is created, so a database failure is thrown directly to
     * the caller, and the exceptionally stage only ever sees a completed value.
     */
    public CompletableFuture<IdentityProviderStatus> add(final IdentityProviderStatus idpDetails) {
        log.info("Create IdentityProviderStatus {}", idpDetails);
        return CompletableFuture.completedFuture(repository.saveAndFlush((IdentityProviderStatusDb) ((IdentityProviderStatus) idpDetails.withVersion(1L)).withCreatedDate()))
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    /**
     * Sets only the modified date before saving, leaving version and created date as they arrive.
     * As in add, the save runs synchronously on the calling thread.
     */
    public CompletableFuture<IdentityProviderStatus> update(final IdentityProviderStatus idpDetails) {
        log.info("Update IdentityProviderStatus {}", idpDetails);
        return CompletableFuture.completedFuture(repository.saveAndFlush((IdentityProviderStatusDb) idpDetails.withModifiedDate()))
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    /**
     * The provider must be an IdentityProviderDb because it is cast before the query. The result
     * is an empty Optional when the provider has no status row.
     */
    public CompletableFuture<Optional<IdentityProviderStatus>> get(final IdentityProvider idp) {
        return CompletableFuture.supplyAsync(() -> repository.findByIdentityProvider((IdentityProviderDb) idp), executor)
                .thenApply(result -> result.map(IdentityProviderStatus.class::cast))
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }
}
