/*
 * Stores, finds and removes login contexts per tenant through LoginContextRepository, running each
 * step on the dbOperationsExecutor and passing failures through convertAndThrow. get scopes a
 * lookup by id to one tenant, and getOrFail, delete and add build on it. As a result, delete and
 * add only remove entries that get found within the tenant. add replaces an existing entry with
 * the same tenant and id by deleting it before saving the new one.
 */
package com.vmware.vidm.federation.datastore.services;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.datastore.LoginContextDataService;
import com.vmware.vidm.federation.datastore.entity.LoginContextDb;
import com.vmware.vidm.federation.datastore.exception.LoginContextDbEntryNotFoundException;
import com.vmware.vidm.federation.datastore.model.LoginContextDbEntry;
import com.vmware.vidm.federation.datastore.repository.LoginContextRepository;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LoginContextRdsDataService extends AbstractRdsDataService implements LoginContextDataService {

    private final LoginContextRepository repository;
    private final ContextPassingExecutor executor;

    @Autowired
    public LoginContextRdsDataService(final LoginContextRepository repository,
            @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    public LoginContextDbEntry newLoginContextDbEntry() {
        return new LoginContextDb();
    }

    /**
     * Finds the entry by id, then keeps it only when its tenant id equals tenantId, so an id
     * belonging to another tenant gives an empty Optional. tenantId must be non-null because
     * equals is called on it.
     */
    public CompletableFuture<Optional<LoginContextDbEntry>> get(final String tenantId, final UUID loginContextId) {
        return CompletableFuture.supplyAsync(() -> repository.findById(loginContextId)
                        .filter(loginContextDb -> tenantId.equals(loginContextDb.getTenantId()))
                        .map(LoginContextDbEntry.class::cast), executor)
                .exceptionally(this::convertAndThrow)
                .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * Fails with the not-found exception from getOrFail when the tenant has no such entry.
     * Otherwise the loaded entity is deleted on the executor.
     */
    public CompletableFuture<Void> delete(final String tenantId, final UUID loginContextId) {
        return this.getOrFail(tenantId, loginContextId)
                .thenAcceptAsync(repository::delete, executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Turns an empty lookup into LoginContextDbEntryNotFoundException, thrown inside the stage so
     * the returned future fails with it.
     */
    private CompletableFuture<LoginContextDb> getOrFail(final String tenantId, final UUID loginContextId) {
        return get(tenantId, loginContextId)
                .thenApplyAsync(loginContextDbOptional -> loginContextDbOptional
                        .map(LoginContextDb.class::cast)
                        .orElseThrow(() -> LoginContextDbEntryNotFoundException.withLoginContextId(String.valueOf(loginContextId))),
                        executor);
    }

    /**
     * Works as an upsert by delete-then-save. If the tenant already has an entry with this id, it
     * is deleted by id, and then the new entry is saved, each in its own executor stage and in
     * that order. The empty thenRunAsync drops the saved entity so the future completes with Void.
     * loginContext must be a LoginContextDb because it is cast for save.
     */
    public CompletableFuture<Void> add(final LoginContextDbEntry loginContext) {
        return get(loginContext.getTenantId(), loginContext.getLoginContextId())
                .thenAcceptAsync(existingLoginContext -> existingLoginContext.ifPresent(existingLoginCtx -> repository.deleteById(existingLoginCtx.getLoginContextId())), executor)
                .thenApplyAsync(none -> repository.save((LoginContextDb) loginContext), executor)
                .thenRunAsync(() -> {}, executor)
                .exceptionally(this::convertAndThrow);
    }
}
