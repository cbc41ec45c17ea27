package com.vmware.vidm.usergroup.service;

import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.types.Group;
import com.vmware.vidm.usergroup.DirectoryDomainResolverService;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.scim2.SortBy;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Contract for storing and looking up users. Every operation except addAllUsersGroup returns a
 * CompletableFuture, so failures arrive through the future rather than as thrown exceptions. In
 * search, filter may be null, but sortBy must be a non-null Optional, with an empty Optional when
 * no sort attribute is given. save, update and patchUser take the domain as an Optional that may
 * be empty.
 */
public interface UserService {

    /**
     * Creates a new user
     * @param user The user to be created
     * @param domain Domain of directory the user belongs
     * @return A CompletableFuture of the created user
     */
    CompletableFuture<User> save(@Valid User user, Optional<String> domain);

    /**
     * Creates a new user with specified groups, associating the user with the groups as part of the save.
     * @param user The user to be created
     * @param groups The groups to associate with the user
     * @return A CompletableFuture of the created user
     */
    CompletableFuture<User> saveWithGroups(@Valid User user, List<Group> groups);

    /**
     * Delete a user
     * @param tenantId The id of the tenant for which user is being deleted
     * @param userId The id of user being deleted
     * @return A completableFuture of Void.
     */
    CompletableFuture<Void> delete(String tenantId, UUID userId);

    /**
     * Updates an existing user
     * @param user The user to be modified
     * @param domain Domain of directory the user belongs
     * @return A CompletableFuture of the updated user
     */
    CompletableFuture<User> update(@Valid User user, Optional<String> domain);

    /**
     * Creates a new JIT user or updates an existing JIT user.
     * @param user The user who should be JIT provisioned
     * @param existingUser The existing user before the current authentication if such a user exists
     * @param directoryResolution The results of resolving the directory for this user
     * @return A CompletableFuture of the created or updated JIT user
     */
    CompletableFuture<User> saveOrUpdateJitUser(@Valid User user, Optional<User> existingUser,
                                                DirectoryDomainResolverService.Resolution directoryResolution);

    /**
     * Updates an existing user as per the ScimPatch operations
     * @param user The user to be modified
     * @param domain Domain of directory the user belongs
     * @param patch The Operations to update the existing user
     * @return A CompletableFuture of the updated user
     */
    CompletableFuture<User> patchUser(@Valid User user, Optional<String> domain, User patch);

    /**
     * Returns a user by Id
     * @param tenantId The id of the tenant for which user is being returned
     * @param userId The id of user to get
     * @param fetchGroupsMembership The flag to fetch the groups that the user is part of
     * @return A CompletableFuture of the requested user
     */
    CompletableFuture<User> get(String tenantId, UUID userId, boolean fetchGroupsMembership);

    /**
     * Searches users matching a filter
     * @param tenantId The id of the tenant for which users are being returned
     * @param filter The filter string to match users
     * @param sortBy The attribute by which the results will be sorted
     * @return A CompletableFuture of the users matching the filter and sortBy
     */
    CompletableFuture<List<User>> search(String tenantId,
                                         @Nullable Filter filter,
                                         @NotNull(message = "user.search.invalid.sort.parameter") Optional<SortBy> sortBy,
                                         Pagination pagination,
                                         List<AttributeDefinition> attributes);

    /**
     Counts the number of users that match a filter regardless of the pagination
     * @param tenantId tenant id
     * @param filter The filter conditions for the request
     * @param attributes attributes
     * @return CompletableFuture<Integer> number of users that match a filter
     */
    CompletableFuture<Integer> countUsersMatchingFilter(final String tenantId, Filter filter,
                                                        final List<AttributeDefinition> attributes);

    /**
     * Retrieves all users belonging to a tenant and directory
     *
     * @param tenantId          tenantId
     * @param directoryId       directoryId
     * @return CompletableFuture<List<User>>
     */
    CompletableFuture<List<User>> getAllByTenantIdAndDirectoryId(String tenantId, final Integer directoryId);

    /**
     * Retrieves all users belonging to a tenant and directory and user external ids
     *
     * @param tenantId      tenantId
     * @param directoryId   directoryId
     * @param externalIds list of user external ids
     * @return CompletableFuture<List<User>>
     */
    CompletableFuture<List<User>> getAllByTenantIdAndDirectoryIdAndExternalIds(String tenantId,
                                                                               Integer directoryId,
                                                                               List<String> externalIds);

    /**
     * Gets a user by externalId.
     * @param tenantId tenant id
     * @param externalId user external id
     * @return user if existing, otherwise empty
     */
    CompletableFuture<Optional<User>> getByExternalId(final String tenantId, final String externalId);

    /**
     * counts the users for directory internal id and tenant id.
     *
     * @param tenantId            tenantID
     * @param directoryInternalId directory internal id for the directory
     * @return CompletableFuture<Long>
     */
    CompletableFuture<Long> countByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId);

    /**
     * gets all the users for directory internal id and tenant id and not in user sync xref table.
     *
     * @param directoryInternalId directory internal id
     * @param tenantId            tenantId
     * @param syncId              sync id for which the request triggered
     * @param batchSize           size of the batch
     * @return CompletableFuture<List < User>>
     */
    CompletableFuture<List<User>> getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(Integer directoryInternalId,
                                                                                       String tenantId,
                                                                                       UUID syncId,
                                                                                       int batchSize,
                                                                                       ProvisioningStatus provisioningStatus);

    /**
     * The directory is identified by its Integer internal id, as in the other InternalId methods,
     * not by a UUID.
     */
    CompletableFuture<List<String>> getDomainsByTenantIdAndDirectoryId(String tenantID, Integer directoryInternalId);

    /**
     * gets the user count for directory internal id and tenant id and given provisioning status.
     *
     * @param tenantId              tenantID
     * @param directoryInternalId   directory internal id for the directory
     * @param ldapSyncedProvisioned ldap synced provisioning status
     * @return CompletableFuture<Long>
     */
    CompletableFuture<Long> countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId, Integer directoryInternalId, ProvisioningStatus ldapSyncedProvisioned);

    /**
     * bulk update external id, provisioning status
     *
     * @param tenantId            tenantId
     * @param preservedByObjectId list of matched preserved user external ids
     * @param provisioningStatus  provisioning status
     * @param externalIdMappings  mapping between online external id and existing external id
     * @param brokerDirectoryId   directory internal id if we want to filter further
     * @return CompletableFuture<Void>
     */
    CompletableFuture<Void> bulkUpdateUsersWithExternalIdAndProvisioningStatus(String tenantId, List<String> preservedByObjectId,
                                                                               ProvisioningStatus provisioningStatus,
                                                                               Map<String, String> externalIdMappings,
                                                                               Integer brokerDirectoryId);

    /**
     * updates provisioning status by tenant id and user external ids
     *
     * @param tenantId                   tenantId
     * @param provisioningStatus       provisioning status
     * @param removedUsersByObjectIdCDS user external ids that need to be updated with provisioning status
     * @return CompletableFuture<Void>
     */
    CompletableFuture<Void> updateUsersWithProvisioningStatus(String tenantId, Integer userInternalId, ProvisioningStatus provisioningStatus, List<String> removedUsersByObjectIdCDS);

    /**
     * Returns a list rather than a future, so unlike the rest of this interface it completes on
     * the caller's thread.
     */
    List<Group> addAllUsersGroup(String groupDomain, List<Group> groups);

    /**
     * deletes all users belongs to given directory internal id which has migrating status
     *
     * @param tenantId            tenantId
     * @param directoryInternalId directory internal id
     * @return CompletableFuture<Void>
     */
    CompletableFuture<Void> deleteAllWithProvisioningStatusMigrating(String tenantId, Integer directoryInternalId);
}
