/*
 * Provides tenant-scoped asynchronous create, read, update and delete for custom error records
 * stored through CustomErrorRepository. get() runs the lookup on the injected executor and is the
 * base of the other operations: update and delete go through getOrFail, so they only touch a row
 * owned by the caller's tenant, and add uses get to refuse an id that already exists there. Each
 * chain routes failures through the inherited convertAndThrow.
 */
package com.vmware.vidm.federation.datastore.services;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.datastore.CustomErrorDataService;
import com.vmware.vidm.federation.datastore.entity.CustomErrorDb;
import com.vmware.vidm.federation.datastore.exception.CustomErrorAlreadyExistsException;
import com.vmware.vidm.federation.datastore.exception.CustomErrorNotFoundException;
import com.vmware.vidm.federation.datastore.model.CustomError;
import com.vmware.vidm.federation.datastore.repository.CustomErrorRepository;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CustomErrorRdsDataService extends AbstractRdsDataService implements CustomErrorDataService {

    private final CustomErrorRepository repository;
    /**
     * Database work handed to CompletableFuture.supplyAsync and thenApplyAsync runs on this
     * executor.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public CustomErrorRdsDataService(final CustomErrorRepository repository,
            @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    @Override
    public CustomErrorDb acustomError() {
        // Returns a new, unsaved entity on each call.
        return new CustomErrorDb();
    }

    /**
     * Looks up by id, then drops the row unless it belongs to tenantId, so an id from another
     * tenant reads as empty.
     */
    public CompletableFuture<Optional<CustomError>> get(final String tenantId, final UUID customErrorId) {
        // The tenant filter runs inside the async task, so a row from another tenant is never
        // returned to the caller.
        return CompletableFuture.supplyAsync(() -> repository.findById(customErrorId)
                        .filter(customError -> tenantId.equals(customError.getTenantId()))
                        .map(CustomError.class::cast), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    @SuppressWarnings("unchecked")
    public CompletableFuture<CustomError> update(final CustomError customError, final String tenantId) {
        // The existing row's creation date is copied onto the incoming object so that saving it
        // does not overwrite when the record was first made. The future completes with the
        // caller's object, not with the saved entity.
        return getOrFail(tenantId, customError.getId())
                .thenAccept(existingCustomError -> repository.save((CustomErrorDb) ((CustomError) customError.withTenantId(tenantId).withCreatedDate(existingCustomError.getCreatedDate())).withModifiedDate())).exceptionally(this::convertAndThrow)
                .thenApply(none -> customError);
    }

    public CompletableFuture<Void> delete(final String tenantId, final UUID customErrorId) {
        // Deletes the entity that getOrFail loaded, so a missing or foreign id fails with
        // CustomErrorNotFoundException and nothing is removed.
        return this.getOrFail(tenantId, customErrorId)
                .thenAccept(repository::delete)
                .exceptionally(this::convertAndThrow);
    }

    @SuppressWarnings("unchecked")
    public CompletableFuture<CustomError> add(final CustomError customError, final String tenantId) {
        return get(tenantId, customError.getId())
                .thenAccept(customErrorOptional -> customErrorOptional.ifPresent(existingCustomError -> {
                    // Throwing inside thenAccept completes the stage exceptionally, so the save
                    // below is skipped and the error reaches exceptionally.
                    throw CustomErrorAlreadyExistsException.withCustomErrorId(String.valueOf(customError.getId()));
                }))
                // The id is the caller's, so a set version would make save() merge a row that isn't there
                // (an optimistic locking failure); with no version the row is inserted and Hibernate seeds it.
                .thenApplyAsync(none -> repository.save((CustomErrorDb) ((CustomError) customError.withTenantId(tenantId).withVersion(null)).withCreatedDate()), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity());
    }

    /**
     * Unwraps get(). A row that is missing or owned by another tenant becomes
     * CustomErrorNotFoundException.
     */
    private CompletableFuture<CustomErrorDb> getOrFail(final String tenantId, final UUID customErrorId) {
        // The cast to CustomErrorDb holds because get() only wraps entities that came from the
        // repository.
        return get(tenantId, customErrorId)
                .thenApply(customErrorDbOptional -> customErrorDbOptional
                        .map(CustomErrorDb.class::cast)
                        .orElseThrow(() -> CustomErrorNotFoundException.withCustomErrorId(String.valueOf(customErrorId))));
    }
}
