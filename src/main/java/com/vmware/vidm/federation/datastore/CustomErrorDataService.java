package com.vmware.vidm.federation.datastore;

import com.vmware.vidm.federation.datastore.model.CustomError;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Store of the tenants' custom error messages.
 */
public interface CustomErrorDataService {

    /**
     * A new, unsaved custom error of the type the store persists.
     */
    CustomError acustomError();

    /**
     * Empty when the custom error does not exist or belongs to another tenant.
     */
    CompletableFuture<Optional<CustomError>> get(String tenantId, UUID customErrorId);

    /**
     * Fails with CustomErrorNotFoundException when the custom error does not exist.
     */
    CompletableFuture<CustomError> update(CustomError customError, String tenantId);

    /**
     * Fails with CustomErrorNotFoundException when the custom error does not exist.
     */
    CompletableFuture<Void> delete(String tenantId, UUID customErrorId);

    /**
     * Fails with CustomErrorAlreadyExistsException when the id is already taken.
     */
    CompletableFuture<CustomError> add(CustomError customError, String tenantId);
}
