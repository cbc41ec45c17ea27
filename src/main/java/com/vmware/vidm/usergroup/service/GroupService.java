/*
 * Declares the asynchronous group operations used elsewhere: creating, updating, patching members
 * of, looking up, searching, counting and soft-deleting groups within a tenant, plus bulk queries
 * and updates keyed by directory and provisioning status. Every method returns a
 * CompletableFuture, so callers chain on completion rather than receiving values directly. Groups
 * are addressed either by UUID or by an external id string, and directories by an Integer internal
 * id or, for the All Users group, a UUID.
 */
package com.vmware.vidm.usergroup.service;

import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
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
 * Service providing operations on groups
 */
public interface GroupService {

    /**
     * Creates a new entry and saves it to DB
     */
    CompletableFuture<Group> save(@Valid Group group, Optional<String> clientId);

    /**
     * Saves a group without a clientId
     */
    CompletableFuture<Group> save(@Valid Group group);

    /**
     * Creates an All Users group to a tenant id
     * @param tenantId tenant id
     *
     * @return group
     */
    CompletableFuture<Group> createAllUsersGroup(String tenantId);

    /**
     * Overload of createAllUsersGroup that also takes the UUID of a directory.
     */
    CompletableFuture<Group> createAllUsersGroup(String tenantId, UUID directoryId);

    /**
     * Soft deletes a group
     */
    CompletableFuture<Void> softDelete(String tenantId, UUID groupId);

    /**
     * Removes the All Users group of a tenant, the counterpart of createAllUsersGroup.
     */
    CompletableFuture<Void> deleteAllUsersGroup(String tenantId);

    /**
     * Counts groups by tenant and directory
     */
    CompletableFuture<Long> countByTenantIdAndDirectoryInternalId(String tenantId, Integer directoryInternalId);

    /**
     * Takes an optional client id in the same way as save.
     */
    CompletableFuture<Group> update(@Valid Group group, Optional<String> clientId);

    /**
     * Receives the caller's lookup of the existing group as an Optional together with the incoming
     * group and the member list.
     */
    CompletableFuture<Group> patchGroupReplacingMembers(@Valid Optional<Group> existingGroupOptional,
                                                        List<GroupMember> groupMembers, Optional<String> clientId,
                                                        Group inGroup);

    /**
     * Like patchGroupReplacingMembers, but with separate lists of members to add and to remove.
     */
    CompletableFuture<Group> patchGroupAndMembers(@Valid Optional<Group> existingGroupOptional,
                                                  List<GroupMember> addMembers, List<GroupMember> removeMembers,
                                                  Optional<String> clientId, Group inGroup);

    /**
     * Lookup by UUID; the Optional result leaves room for no match.
     */
    CompletableFuture<Optional<Group>> get(String tenantId, UUID id, boolean activeOnly);

    /**
     * Same lookup keyed by an external id string instead of the UUID.
     */
    CompletableFuture<Optional<Group>> get(String tenantId, String externalId, boolean activeOnly);

    CompletableFuture<List<Group>> search(String tenantId, @Nullable Filter filter,
                                          @NotNull(message = "group.search.invalid.sort.parameter")
                                                  Optional<SortBy> sortByOptional, Pagination pagination,
                                          boolean returnMembers, List<AttributeDefinition> supportedAttrs);

    /**
     * Directory ids here are Integer internal ids, unlike the UUID taken by createAllUsersGroup.
     */
    CompletableFuture<List<Group>> getAllByTenantIdAndDirectoryId(String tenantId, Integer directoryId);

    /**
     * Counts matches of a SCIM filter interpreted against the supplied attribute definitions.
     */
    CompletableFuture<Integer> count(String tenantId, Filter filter, List<AttributeDefinition> scimSupportedAttributes);

    /**
     * Result maps each external id to a list of strings, one list per key.
     */
    CompletableFuture<Map<String, List<String>>> getMembersExternalIdByExternalId(String tenantId, List<String> extIds,
                                                                                  List<String> domains);

    CompletableFuture<Optional<Group>> getGroupByExternalId(String tenantId, String externalId);

    /**
     * Narrows getAllByTenantIdAndDirectoryId to the given external ids.
     */
    CompletableFuture<List<Group>> getAllByTenantIdAndDirectoryIdAndExternalIds(String tenantId, Integer directoryId, List<String> externalIds);

    /**
     * Takes a sync id, a chunk size and a provisioning status, so results can be fetched in
     * chunks.
     */
    CompletableFuture<List<Group>> getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(Integer directoryId, String tenantId, UUID syncId, int chunkSize, ProvisioningStatus status);

    CompletableFuture<List<String>> getDomainsByTenantIdAndDirectoryId(String tenantId, Integer internalDirectoryId);

    /**
     * Status-filtered variant of countByTenantIdAndDirectoryInternalId.
     */
    CompletableFuture<Long> countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(String tenantId, Integer internalDirectoryId, ProvisioningStatus syncStatus);

    /**
     * Takes a map of domain names alongside the external ids and target status.
     */
    CompletableFuture<Void> bulkUpdateGroupsWithExternalIdAndProvisioningStatus(String tenantId, List<String> externalIds, ProvisioningStatus syncStatus, Map<String,String> domainNames, Integer internalDirectoryId);

    CompletableFuture<Void> updateGroupsWithProvisioningStatus(String tenantId, Integer internalDirectoryId,  ProvisioningStatus syncStatus, List<String> externalIds);

    /**
     * Deletes the groups of one directory that carry the migrating provisioning status.
     */
    CompletableFuture<Void> deleteAllWithProvisioningStatusMigrating(String tenantId, Integer internalIdentityDirectoryId);
}
