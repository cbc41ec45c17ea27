package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.usergroup.model.GroupMembership;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.SimplifiedEntityInfo;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Asynchronous, tenant-scoped access to users. Every result comes back as a CompletableFuture, so
 * callers compose or join it. It extends WindowProcessable so users can also be read in windows of
 * last-modified time.
 */
public interface UserDataService extends WindowProcessable<User> {

    /**
     * A missing user is reported as an empty Optional, not as null.
     */
    CompletableFuture<Optional<User>> get(String tenantId, UUID id);

    CompletableFuture<Optional<User>> getByExternalId(String tenantId, String externalId);

    CompletableFuture<Optional<User>> getByUsernameAndDomain(String tenantId, String username, String domain);

    CompletableFuture<List<User>> findAll(String tenantId);

    /**
     * The user is saved together with the set of directory internal ids passed beside it.
     */
    CompletableFuture<User> save(User user, Set<Long> directoryInternalIds);

    CompletableFuture<User> update(User user);

    /**
     * deleteMemberships decides whether the user's group memberships are deleted as well.
     */
    CompletableFuture<Void> delete(User user, boolean deleteMemberships);

    CompletableFuture<List<GroupMembership>> getGroupMemberships(String tenantId, Long userInternalId);

    /**
     * Batch form of the single-user lookup. The result is keyed by user internal id.
     */
    CompletableFuture<Map<Long, List<GroupMembership>>> getGroupMemberships(String tenantId, Set<Long> userInternalIds);

    CompletableFuture<Optional<UUID>> findPreviouslyKnownId(String tenantId, String externalId);

    CompletableFuture<List<User>> findByIds(String tenantId, Set<UUID> ids);

    CompletableFuture<List<User>> search(String tenantId, List<Object> criteria, String authType, Pagination pagination);

    /**
     * Takes the same criteria list as search, so a search page and its total can be built from one
     * filter.
     */
    CompletableFuture<Integer> count(String tenantId, List<Object> criteria);

    /**
     * Counts every user of the tenant, with no criteria.
     */
    CompletableFuture<Integer> count(String tenantId);

    /**
     * Deletes a caller-supplied page of users rather than a query. The two flags are passed on as
     * given.
     */
    CompletableFuture<Void> deleteUsersPage(String tenantId, List<User> usersToDelete, boolean deleteMemberships,
                                            boolean fullDelete);

    CompletableFuture<Page<User>> findUsersByDirectoryInternalId(String tenantId, Integer directoryInternalId,
                                                                 final Pageable pageable);

    /**
     * Takes both a row limit and a Pageable.
     */
    CompletableFuture<Page<User>> findUsersByDirectoryInternalIdAndLastLoginBefore(
        final String tenantId,
        final Integer directoryInternalId,
        final Timestamp lastLoginBefore,
        final Integer limit,
        final Pageable pageable
    );

    /**
     * Despite its singular name, the parameter is a list of directory internal ids.
     */
    CompletableFuture<Boolean> hasUsers(String tenantId, List<Integer> directoryInternalId);

    CompletableFuture<Void> saveUserAttributeValueForUsers(final AttributeDefinition attributeDefinition,
                                                 final Map<Long, String> userBusinessAttributes);

    CompletableFuture<List<SimplifiedEntityInfo>> findSimplifiedUserInfoByIds(final String tenantId, final Set<Long> internalIds);

    CompletableFuture<List<AttributeDefinition>> findAllAttributeDefinitions(final String tenantId);

    CompletableFuture<Map<String, User>> findUsersToProcessByAttributeDefinition(
        final String tenantId, AttributeDefinition attributeDefinition, Set<String> usersExternalIdsToFilter);

    CompletableFuture<List<String>> findJitDirectoryAdminsByTenantId(String tenantId);

    CompletableFuture<List<User>> getAllByTenantIdAndDirectoryId(String tenantId, Integer directoryId);

    CompletableFuture<List<User>> getAllByTenantIdAndDirectoryIdAndExternalIds(
        String tenantId, Integer directoryId, List<String> externalIds);

    CompletableFuture<List<User>> getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(
        Integer directoryId,
        String tenantId,
        UUID syncId,
        Pageable pageable,
        ProvisioningStatus provisioningStatus
    );

    CompletableFuture<Long> countByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId);

    CompletableFuture<List<String>> getDomainsByTenantIdAndDirectoryId(String tenantId, Integer directoryId);

    CompletableFuture<Void> updateProvisioningStatuses(String tenantId, Integer directoryInternalId, ProvisioningStatus provisioningStatus);

    CompletableFuture<Void> updateDirectoryInternalIdAndProvisioningStatuses(String tenantId, String areaName,
        Integer directoryInternalId, ProvisioningStatus provisioningStatus);

    CompletableFuture<Long> countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(
        String tenantId, Integer directoryInternalId, ProvisioningStatus provisioningStatus);

    CompletableFuture<Integer> updateUsersAttributeByUserIdIn(
        final List<User> users,
        final Integer attributeId,
        final String attributeValue
    );

    /**
     * preIdUserExternalIdsMap maps external ids as strings. The directory internal id scopes the
     * update.
     */
    CompletableFuture<Void> bulkUpdateUsersWithExternalIdAndProvisioningStatus(
        String tenantId, List<String> userExternalIds, ProvisioningStatus provisioningStatus,
        Map<String, String> preIdUserExternalIdsMap, Integer directoryInternalId);

    CompletableFuture<Void> updateUsersWithProvisioningStatus(
        String tenantId, Integer directoryInternalId, ProvisioningStatus provisioningStatus, List<String> externalIds);

    /**
     * Method to retrieve a page of users that have provisioning status as MIGRATING
     *
     * @param tenantId Tenant ID
     * @param directoryInternalId Internal ID of the directory from which to get users
     * @param page Requested page number
     * @param size No. of users that need to be retrieved in the page
     * @return List of users matching the specified provisioning status
     */
    CompletableFuture<List<User>> getAllWithProvisioningStatusMigrating(
        String tenantId, Integer directoryInternalId, int page, int size
    );

    /**
     * Retrieves a page of users matching the given filter group.
     *
     * @param tenantId    the tenant ID for which to retrieve users
     * @param filterGroup the filter conditions the users have to match
     * @param sortBy      the field to sort by
     * @param sort        the sort direction
     * @param page        the requested page number
     * @param size        the number of users requested on the page
     * @return a {@link CompletableFuture} that, when completed,
     *         contains a Page of all {@link User} entities associated with the specified tenant and filter condition.
     */
    <T extends User> CompletableFuture<Page<T>>  getAllByFilterConditions(String tenantId,
                                                               FilterGroup filterGroup, String sortBy, String sort, int page, int size);
}
