/*
 * Declares the asynchronous data-store contract for groups and their user memberships, each scoped
 * by tenant. Groups are looked up by UUID, by external id string or by internal Long id, while
 * directories are addressed by Integer internal ids, so callers must keep these id kinds apart.
 * Every method returns a CompletableFuture. Paging mixes Spring Data Page and Pageable, the
 * model's own Pagination, and raw offset and limit ints. Windowed processing over Group is
 * inherited from WindowProcessable.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.SimplifiedEntityInfo;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupType;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface GroupDataService extends WindowProcessable<Group> {
    /**
     * Overloaded with the String version below, and Java picks the overload from the static type
     * of the id, so a UUID held as a String selects the external-id lookup.
     */
    CompletableFuture<Optional<Group>> get(String tenant, UUID id);
    CompletableFuture<Optional<Group>> get(String tenant, String externalId);

    CompletableFuture<List<Group>> getAll(String tenant);
    /**
     * Narrows the tenant's groups by a single Integer directory internal id.
     */
    CompletableFuture<List<Group>> getAll(String tenant, Integer directoryInternalIds);
    /**
     * Takes internal Long ids as a Set, so duplicates collapse before the call.
     */
    CompletableFuture<List<Group>> getAll(String tenant, Set<Long> ids);
    /**
     * filters is an untyped List<Object>, the same shape count takes, so one filter list can drive
     * both a search and its count.
     */
    CompletableFuture<List<Group>> search(
            String tenant, List<Object> filters, String query, Pagination pagination);

    /**
     * Member ids are internal Long ids, not the UUIDs that get accepts.
     */
    CompletableFuture<Group> save(Group group, Set<Long> memberIds);
    /**
     * Membership changes arrive as two separate sets, ids to add and ids to remove, rather than as
     * one replacement set.
     */
    CompletableFuture<Group> update(Group group, Set<Long> memberIdsToAdd, Set<Long> memberIdsToRemove);
    /**
     * Uses the same add and remove split as update, but is addressed by tenant and internal group
     * id, so no Group object is needed.
     */
    CompletableFuture<Void> updateMemberships(
            String tenant, Long groupId, Set<Long> memberIdsToAdd, Set<Long> memberIdsToRemove);

    /**
     * Both flags are plain booleans, so swapping them still compiles; check the order at each call
     * site.
     */
    CompletableFuture<Void> delete(Group group, boolean deleteMembershipAndSyncXrefs, boolean deletePendingDeleteUsers);

    CompletableFuture<Map<UUID, GroupMember>> getGroupMemberInternalIds(String tenant, Integer directoryId, @Nullable Long groupId, List<UUID> userExternalIds);
    /**
     * Single-group form, returning a flat list of members for one internal group id.
     */
    CompletableFuture<List<GroupMember>> getGroupMembers(String tenant, Long groupId);
    /**
     * Batch form of the method above, returning a map from internal group id to that group's
     * members.
     */
    CompletableFuture<Map<Long, List<GroupMember>>> getGroupMembers(String tenant, Set<Long> groupIds);
    /**
     * Maps an external id string to an Optional UUID.
     */
    CompletableFuture<Optional<UUID>> findPreviouslyKnownId(String tenant, String externalId);

    /**
     * Returns an Integer, while countByTenantIdAndDirectoryInternalId returns a Long.
     */
    CompletableFuture<Integer> count(String tenant, List<Object> filters);
    /**
     * Takes a list of Integer directory ids and answers with a single Boolean for the whole list.
     */
    CompletableFuture<Boolean> hasGroups(String tenant, List<Integer> directoryIds);
    /**
     * Batch counterpart of delete, taking a list of groups and the same pair of boolean flags;
     * here the second flag is named for groups, while in delete it is named for users.
     */
    CompletableFuture<Void> deleteGroupsPage(String tenant, List<Group> groups, boolean deleteMembershipAndSyncXrefs, boolean deletePendingDeleteGroups);
    /**
     * Takes a Spring Data Pageable and returns a Page, which carries paging metadata along with
     * the groups.
     */
    CompletableFuture<Page<Group>> findGroupsByDirectoryInternalId(String tenant, Integer directoryInternalId, final Pageable pageable);

    /**
     * Returns lightweight SimplifiedEntityInfo records instead of full Group objects for a set of
     * internal ids.
     */
    CompletableFuture<List<SimplifiedEntityInfo>> findSimplifiedGroupInfoByIds(String tenant, Set<Long> groupIds);
    /**
     * The result is keyed by String, the same type as the externalIds set passed in.
     */
    CompletableFuture<Map<String,Group>> findGroupsToProcessByAttributeDefinition(final String tenant, final AttributeDefinition attributeDefinition, final Set<String> externalIds);
    CompletableFuture<List<AttributeDefinition>> findAllAttributeDefinitions(final String tenant);

    /**
     * Both id lists are external id strings, and the result maps each String key to a list of
     * Strings.
     */
    CompletableFuture<Map<String, List<String>>> getMembersExternalIdByExternalId(String tenantName, List<String> groupExternalIds, List<String> userExternalIds);
    CompletableFuture<Optional<Group>> getGroupByExternalId(String tenantName, String externalId);

    /**
     * Fetches groups of one directory for a caller-supplied list of external ids.
     */
    CompletableFuture<List<Group>> getAllByTenantIdAndDirectoryIdAndExternalIds(String tenantId,
                                                                                                  Integer directoryInternalId,
                                                                                                  List<String> processedExternalIdsList);
    /**
     * Takes a Spring Pageable but returns a plain List, so no total count comes back with the
     * groups.
     */
    CompletableFuture<List<Group>> getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(Integer directoryId,
                                                                                                       String tenantId,
                                                                                                       UUID syncId,
                                                                                                       Pageable pageable,
                                                                                                       ProvisioningStatus provisioningStatus);
    /**
     * Returns a Long count for a single Integer directory internal id.
     */
    CompletableFuture<Long> countByTenantIdAndDirectoryInternalId(String tenantId,
                                                                  Integer directoryInternalId);
    /**
     * Returns domain strings for one directory of the tenant.
     */
    CompletableFuture<List<String>> getDomainsByTenantIdAndDirectoryId(String tenantId,
                                                                                          Integer directoryInternalId);
    /**
     * Parameter order here is tenant, directory id, status, domain.
     */
    CompletableFuture<Void> updateProvisioningStatuses(String tenantId,
                                                                         Integer directoryInternalId,
                                                                         ProvisioningStatus desiredProvisioningStatus,
                                                                         String domain);
    /**
     * Puts domain before the directory id, unlike updateProvisioningStatuses; tenant and domain
     * are both Strings, so a swapped argument still compiles.
     */
    CompletableFuture<Void> updateDirectoryInternalIdAndProvisioningStatuses(
                                                                             String tenantId,
                                                                             String domain,
                                                                             Integer directoryId,
                                                                             ProvisioningStatus desiredProvisioningStatus);

    /**
     * Same count as countByTenantIdAndDirectoryInternalId, further narrowed by one provisioning
     * status.
     */
    CompletableFuture<Long> countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId,
                                                                       Integer directoryInternalId,
                                                                       ProvisioningStatus provisioningStatus);

    /**
     * Needs only the tenant and an internal group id; no user ids are passed.
     */
    CompletableFuture<Void> fullAddAllUsersGroupMemberships(String tenantId,
                                                                              Long groupId);

    /**
     * Takes internal Long user ids and returns a Set of Long ids.
     */
    CompletableFuture<Set<Long>> deleteAllGroupMembershipByUserIdIn(String tenantId,
                                                                 List<Long> userIds);

    /**
     * active is a boxed Boolean, so a null reference can be passed.
     */
    CompletableFuture<Void> updateStatusForAllGroupsWithIdsIn(String tenantId,
                                                            List<Long> groupIds,
                                                            Boolean active);

    /**
     * Reads the pre-provisioned groups of one Integer directory.
     */
    CompletableFuture<List<Group>> getPreProvisionedGroups(String tenantId,
                                                            Integer internalDirectoryId);

    /**
     * Applies one GroupType to a list of internal group ids within a tenant.
     */
    CompletableFuture<Void> updateTypeForAllGroupsWithTenantAndInternalDirectoryId(String tenantId,
                                                                             List<Long> groupIds,
                                                                             GroupType groupType);

    /**
     * Takes one batch of external id strings, a target status, a String-to-String map of group
     * types and an Integer migration directory id.
     */
    CompletableFuture<Void> bulkUpdateGroupsWithExternalIdAndProvisioningStatus(String tenantId, List<String> externalIdsBatch, ProvisioningStatus desiredProvisioningStatus, Map<String, String> groupsTypeMap, Integer migrationDirId);

    /**
     * Takes a list of domains for one directory and a source provisioning status.
     */
    CompletableFuture<Void> updateGroupsWithProvisioningStatus(String tenantId,
                                                               Integer directoryId,
                                                               ProvisioningStatus provisioningStatusSource,
                                                               List<String> domains);

    /**
     * Pages with raw offset and limit ints rather than a Pageable.
     */
    CompletableFuture<List<Group>> getAllWithProvisioningStatusMigrating(String tenantId, Integer directoryIntegerId, int offset, int limit);

    <T extends Group> CompletableFuture<Page<T>> getAllByFilterConditions(String tenant, FilterGroup filterGroup, String sortField, String sortOrder, int offset, int limit);

    /**
     * Inserts a single membership addressed by group and user external ids, unlike
     * updateMemberships, which uses internal Long ids.
     */
    CompletableFuture<Void> directInsertMembershipByExternalId(String tenantName, String groupExternalId, String userExternalId);

    /**
     * Counterpart of the insert above, removing one membership addressed by external ids.
     */
    CompletableFuture<Void> directDeleteMembershipByExternalId(String tenantName, String groupExternalId, String userExternalId);


    /**
     * Looks up groups by a list of names within a tenant and a String symbolicName.
     */
    CompletableFuture<List<Group>> getGroupsByTenantIdAndDomainAndNames(String tenantId,
                                                                   String symbolicName,
                                                                   List<String> groupNames);

}
