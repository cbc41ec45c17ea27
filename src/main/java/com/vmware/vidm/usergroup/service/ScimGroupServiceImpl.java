/*
 * Serves SCIM group reads on top of GroupService, using the base class to apply sync client
 * directory restrictions. get loads the group, fails if it is absent, and runs the directory check
 * without asking for the directory back. search first narrows the caller's filter to the client's
 * allowed directories. It then runs the page query and, after it, a count with the same narrowed
 * filter, so both agree on scope.
 */
package com.vmware.vidm.usergroup.service;

import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupNotFoundException;
import com.vmware.vidm.usergroup.scim2.SortBy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ScimGroupServiceImpl extends ScimBaseService implements ScimGroupService {

    // The directory of a group is never returned from a group lookup
    private static final boolean DO_NOT_INCLUDE_DIRECTORY_UUID = false;

    private final GroupService groupService;

    public ScimGroupServiceImpl(final GroupService groupService,
                                final DirectoryService directoryService,
                                final SyncClientConfigurationService syncClientConfigurationService,
                                final @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        super(directoryService, syncClientConfigurationService, executor);
        this.groupService = groupService;
    }

    @Override
    public CompletableFuture<Group> get(String tenantId, UUID groupId, boolean includeMembers, Optional<String> clientIdOpt) {
        // A missing group fails the future with GroupNotFoundException before any directory check.
        // The pair's directory side is dropped and only the group is returned.
        return groupService.get(tenantId, groupId, includeMembers)
                .thenApplyAsync(groupOpt -> groupOpt.orElseThrow(() -> GroupNotFoundException.withId(groupId)), executor)
                .thenComposeAsync(group -> fetchAndValidateEntityDirectory(tenantId, clientIdOpt, group, group.getId(), DO_NOT_INCLUDE_DIRECTORY_UUID), executor)
                .thenApplyAsync(Pair::getLeft, executor);
    }

    @Override
    public CompletableFuture<Pair<List<Group>, Integer>> search(String tenantId, Filter filter,
                                                                Optional<SortBy> sortBy, Pagination pagination,
                                                                boolean includeMembers,
                                                                List<AttributeDefinition> attributeDefinitions,
                                                                Optional<String> clientIdOpt) {
        // The count is given no pagination or sort, so for 45 matches and a page of 20 the result
        // is (20 groups, 45). Search and count run one after the other, not in parallel.
        return getFilterAndRestrictDirectories(tenantId, clientIdOpt, filter)
                .thenComposeAsync(filterIncludingRestrictedDirectories ->
                        groupService.search(tenantId, filterIncludingRestrictedDirectories, sortBy, pagination,
                                        includeMembers, attributeDefinitions)
                                .thenComposeAsync(groups ->
                                                groupService.count(tenantId, filterIncludingRestrictedDirectories, attributeDefinitions)
                                                        .thenApplyAsync(totalGroups -> Pair.of(groups, totalGroups), executor),
                                        executor), executor);
    }
}
