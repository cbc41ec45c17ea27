/*
 * Adds, finds, updates and deletes identity providers through IdentityProviderRepository, running
 * the queries on the dbOperationsExecutor and returning CompletableFutures. Each failure in a
 * chain goes through the base class's convertAndThrow. Single-provider lookups go through get,
 * which scopes a global idp-id lookup to one tenant. add builds on get, and update and delete
 * build on getOrFail, so a provider held by another tenant counts as absent. add and update cast
 * the result of the with... calls to IdentityProviderDb, so those calls must yield that entity
 * type.
 */
package com.vmware.vidm.federation.datastore.services;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.datastore.IdentityProviderDataService;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderDb;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderStatusDb;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderAlreadyExistsException;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatus;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpEmbeddedProfile;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;
import com.vmware.vidm.federation.datastore.repository.IdentityProviderRepository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class IdentityProviderRdsDataService extends AbstractRdsDataService implements IdentityProviderDataService {

    private final IdentityProviderRepository repository;
    private final ContextPassingExecutor executor;

    @Autowired
    public IdentityProviderRdsDataService(final IdentityProviderRepository repository,
            @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    /**
     * This and the following factory methods return new objects for callers to fill in. Nothing is
     * stored until add or update is called.
     */
    @Override
    public IdentityProviderDb anIdentityprovider() {
        return new IdentityProviderDb();
    }

    public IdpSamlProfile anIdpSamlProfile() {
        return new IdpSamlProfile();
    }

    public IdpOidcProfile anIdpOidcProfile() {
        return new IdpOidcProfile();
    }

    public IdpEmbeddedProfile anIdpEmbeddedProfile() {
        return new IdpEmbeddedProfile();
    }

    public SamlIdentityInfo asamlIdentityInfo() {
        return new SamlIdentityInfo();
    }

    public IdpAuthType anIdpAuthType() {
        return new IdpAuthType();
    }

    public SamlSloConfiguration asamlSloConfiguration() {
        return new SamlSloConfiguration();
    }

    /**
     * Looks the provider up by idp id alone and keeps it only when its tenant id equals tenantId.
     * An id held by another tenant therefore gives an empty Optional, not an error. tenantId must
     * be non-null because equals is called on it.
     */
    public CompletableFuture<Optional<IdentityProvider>> get(final String tenantId, final UUID idpId) {
        return CompletableFuture.supplyAsync(() -> repository.findByIdpId(idpId), executor)
                .thenApply(result -> result
                        .map(IdentityProvider.class::cast)
                        .filter(idp -> tenantId.equals(idp.getTenantId())))
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    /**
     * Returns every provider of the tenant, or an empty list when it has none. The trailing
     * thenApplyAsync means the returned future is completed from an executor thread.
     */
    public CompletableFuture<List<IdentityProvider>> getAllIdentityProviders(final String tenantId) {
        return CompletableFuture.supplyAsync(() -> repository.findByTenantId(tenantId), executor)
                .thenApply(result -> result.stream()
                        .map(IdentityProvider.class::cast)
                        .collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow)
                .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * Rejects duplicates first: if get finds the idp id within the tenant, the check stage throws
     * IdentityProviderAlreadyExistsException and the save stage is skipped. Otherwise the provider
     * is saved on the executor with version 1 and a created date. An id held only by another
     * tenant passes this check because get filters by tenant.
     */
    public CompletableFuture<IdentityProvider> add(final IdentityProvider identityProvider) {
        return get(identityProvider.getTenantId(), identityProvider.getIdpId())
                .thenAccept(idpOpt -> idpOpt.ifPresent(idp -> {
                    throw IdentityProviderAlreadyExistsException.withIdpId(String.valueOf(identityProvider.getIdpId()));
                }))
                .thenApplyAsync(none -> repository.save((IdentityProviderDb) ((IdentityProvider) identityProvider.withVersion(1L)).withCreatedDate()), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    /**
     * Loads the stored provider through getOrFail, then copies its legacy idp id and created date
     * onto idp, sets the modified date and saves. The save runs in a non-async stage, on whichever
     * thread completes the lookup. The future yields the idp argument, not the object that save
     * returns.
     */
    public CompletableFuture<IdentityProvider> update(final IdentityProvider idp) {
        return getOrFail(idp)
                .thenAccept(existingIdp -> repository.save((IdentityProviderDb) ((IdentityProvider) idp.withLegacyIdpId(existingIdp.getLegacyIdpId()).withCreatedDate(existingIdp.getCreatedDate())).withModifiedDate())).exceptionally(this::convertAndThrow)
                .thenApply(none -> idp);
    }

    /**
     * Pages over providers of all tenants with their status fetched, and PageRequest.of counts
     * pages from zero. A negative page or a page size below 1 makes PageRequest.of throw inside
     * the supplier, so the future fails with that error wrapped in a PersistenceException.
     */
    public CompletableFuture<List<IdentityProvider>> getAllWithIdentityProviderStatus(final int pageNumber, final int pageSize) {
        return CompletableFuture.supplyAsync(() -> repository.findAllWithIdentityProviderStatus(PageRequest.of(pageNumber, pageSize)), executor)
                .thenApply(result -> result.stream()
                        .map(IdentityProvider.class::cast)
                        .collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow)
                .thenApplyAsync(Function.identity(), executor);
    }

    public IdentityProviderStatus anIdentityProviderStatus() {
        return new IdentityProviderStatusDb();
    }

    /**
     * Deletes the stored entity that getOrFail returns, not the argument, so only the argument's
     * tenant and idp id matter. A missing provider fails the future before any delete.
     */
    public CompletableFuture<Void> delete(final IdentityProvider identityProvider) {
        return this.getOrFail(identityProvider)
                .thenAccept(repository::delete)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Turns an empty lookup into IdentityProviderNotFoundException, thrown inside the stage so the
     * returned future fails with it, and gives callers the entity type that save and delete need.
     */
    private CompletableFuture<IdentityProviderDb> getOrFail(final IdentityProvider identityProvider) {
        return get(identityProvider.getTenantId(), identityProvider.getIdpId())
                .thenApply(idpDbOptional -> idpDbOptional
                        .map(IdentityProviderDb.class::cast)
                        .orElseThrow(() -> IdentityProviderNotFoundException.withIdpId(String.valueOf(identityProvider.getIdpId()))));
    }

}
