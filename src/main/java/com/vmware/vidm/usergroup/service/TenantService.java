package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.TenantInfo;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Tenant lifecycle operations. Every method runs asynchronously and takes the tenant id.
 */
public interface TenantService {

    CompletableFuture<Void> init(String tenantId);

    CompletableFuture<String> deleteTenant(String tenantId);

    CompletableFuture<TenantInfo> getTenantStatus(String tenantId);

    /**
     * Delete all the data in database which belong to the tenant, such as users, groups etc.
     */
    CompletableFuture<Void> deleteTenantEntities(String tenantId, Supplier<Boolean> shouldContinue);

    /**
     * The meaning of the returned string is not fixed by this interface.
     */
    CompletableFuture<Optional<String>> isTenantPresentForDeletion(String tenantId);
}
