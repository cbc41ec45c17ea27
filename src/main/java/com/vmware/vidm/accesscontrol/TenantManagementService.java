package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.AsyncTasksAuthorization;
import com.vmware.vidm.accesscontrol.model.TenantInfo;
import com.vmware.vidm.accesscontrol.operations.usergroup.TaskId;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Pattern;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Tenant lifecycle operations, all asynchronous. A valid tenant id is 1 to 63 letters, digits or
 * hyphens; it starts with a letter or digit and does not end with a hyphen. For example,
 * "tenant-1" passes, while "-tenant" and "tenant-" fail with "tenant.id.invalid".
 */
public interface TenantManagementService {

    /**
     * Init the specified tenant.
     */
    CompletableFuture<TenantInfo> initTenant(@Valid TenantInfo initTenantInfo);

    /**
     * Checks if the specified tenant exists.
     */
    CompletableFuture<Boolean> checkIfTenantExists(@Valid @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9-]{0,62}(?<!-)$", message = "tenant.id.invalid") String tenantId);


    /**
     * Ensures the specified tenant exists.
     */
    CompletableFuture<Void> ensureTenantExists(String tenantId);


    /**
     * Return a page of tenants that contain the given search string.
     */
    CompletableFuture<Page<TenantInfo>> getAllTenantsContainingSearchString(String tenantId, String searchString, Optional<PageInfo> pageInfo);

    /**
     * Deletes a tenant and returns a TaskId for it.
     *  @param tenantId
     * String of the tenant id we want to delete.
     */
    CompletableFuture<TaskId> deleteTenant(String tenantId);

    /**
     * Asynchronously deletes the resources of the tenant and returns task references of the asynchronous
     * deletion tasks.
     */
    CompletableFuture<DeletedTenantResourcesTaskIdsResponse> deleteTenantResources(
            AsyncTasksAuthorization authorization,
            @Valid final String tenantId,
            final DeleteTenantResourcesRequest deleteTenantResourcesRequest);


}
