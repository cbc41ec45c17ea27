package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Tenant-scoped directory operations; every result is delivered through a CompletableFuture.
 */
public interface DirectoryService {


    /**
     * Cache key pattern for directory entries of a tenant.
     */
    String EECACHE_DIRECTORY_KEY_PATTERN = "DIRECTORY--UGS--{x-tenant-id}";

    /**
     * Save a new Directory to a tenant.
     *
     * @param directory                 Directory to be saved (will be validated).
     * @return Saved Directory.
     */
    default CompletableFuture<Directory> save(@Valid Directory directory) {
        // Delegates with no sync client configuration.
        return save(directory, Optional.empty());
    }

     /**
     * Save a new Directory to a tenant.
     *
     * @param directory Directory to be saved (will be validated)
     * @param syncClientConfigurationOpt Optional SyncClientConfiguration
     * @return Saved Directory
     */
    CompletableFuture<Directory> save(@Valid Directory directory, Optional<SyncClientConfiguration> syncClientConfigurationOpt);

    /**
     * Save a new restricted Directory to a tenant.
     * This method is used for restricted directories entities.
     *
     * @param directory                 restricted Directory to be saved (will be validated).
     * @return Saved restricted Directory.
     */
    CompletableFuture<Directory> saveRestrictedDirectory(@Valid Directory directory);

    /**
     * Delete a Directory from a tenant.
     *
     * @param tenantId    Tenant whose Directory is to be deleted
     * @param directoryId Id of the Directory
     * @return task id
     */
    CompletableFuture<String> delete(String tenantId, UUID directoryId);

    /**
     * Delete a Directory from a tenant.
     *
     * @param tenantId    Tenant whose Directory is to be deleted
     * @param directoryId Id of the Directory
     * @param softDelete  Whether to soft delete
     * @return task id
     */
    CompletableFuture<String> delete(String tenantId, UUID directoryId, boolean softDelete);

     /**
     * Update an existing Directory - it must already belong to the tenant
     *
     * @param directory Directory to be saved
     * @return Updated Directory
     */
    default CompletableFuture<Directory> update(@Valid Directory directory) {
        // Delegates with no sync client configuration and, through the next overload, with
        // validation enabled.
        return update(directory, Optional.empty());
    }

    /**
     * Update an existing Directory - it must already belong to the tenant
     *
     * @param directory Directory to be saved
     * @param syncClientConfigurationOpt Optional SyncClientConfiguration
     * @return Updated Directory
     */
    default CompletableFuture<Directory> update(@Valid Directory directory, Optional<SyncClientConfiguration> syncClientConfigurationOpt) {
        // Passes skipValidation as false, so both shorter update overloads always validate.
        return update(directory, syncClientConfigurationOpt, false);
    }

    /**
     * Update an existing Directory - it must already belong to the tenant
     *
     * @param directory Directory to be saved
     * @param syncClientConfigurationOpt Optional SyncClientConfiguration
     * @param skipValidation Whether to skip validation
     * @return Updated Directory
     */
    CompletableFuture<Directory> update(@Valid Directory directory, Optional<SyncClientConfiguration> syncClientConfigurationOpt, boolean skipValidation);

    /**
     * Get the directory for a tenant, if it exists.
     *
     * @param tenantId    Tenant whose Directory is to be retrieved
     * @param directoryId Id of the Directory
     */
    CompletableFuture<Optional<Directory>> get(String tenantId, UUID directoryId);

    /**
     * To retrieve all directories for a tenant
     *
     * @param tenantId               Tenant whose Directories are to be retrieved
     * @param includePendingDelete   If true includes directories marked for deletion
     * @return List of directories
     */
    CompletableFuture<List<Directory>> getAll(String tenantId, boolean includePendingDelete);

    /**
     * Find optional directory for a tenant by domain name.
     * Search is case-insensitive.
     *
     * @param tenantId    Tenant whose Directory is to be retrieved
     * @param domainName  Domain name of the expected Directory
     */
    CompletableFuture<Optional<Directory>> findDirectoryByDomainNameIgnoreCase(String tenantId, String domainName);

    /**
     * Looks up by the Integer internal id rather than the UUID; this is the id that users and
     * groups reference through getDirectoryInternalId.
     */
    CompletableFuture<Optional<Directory>> findByInternalId(String tenantId, Integer directoryInternalId);

    /**
     * Takes several directory UUIDs and returns Integers, the same type as the internal id used by
     * findByInternalId.
     */
    CompletableFuture<List<Integer>> getByTenantIdAndDirectoryIds(String tenantId, List<UUID> directoryIds);

    /**
     * Find optional directory for a tenant by directory id.
     *
     * @param tenantId    Tenant whose Directory is to be retrieved
     * @param directoryId Id of the Directory
     */
    CompletableFuture<Optional<Directory>> findById(String tenantId, UUID directoryId);
}
