/*
 * Manages pre-provisioned groups on top of GroupDataService for reads and deletes and GroupService
 * for creates and updates. Upserts run one future per group and wait for all of them; deletes
 * first resolve groups by domain and name in parallel, then remove the matches in one call.
 * Listing reads a directory's groups and regroups the PRE_PROVISIONED ones into
 * PreProvisionedGroups, one entry per domain.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.model.DirectoryEntity;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupType;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Implements bulk pre-provisioned @see {@link GroupService}
 */
@Service
public class PreProvisionedGroupServiceImpl implements PreProvisionedGroupService {
    /**
     * Passed to every save and update made here, so these writes carry no client id.
     */
    public static final Optional<String> NO_CLIENT_ID = Optional.empty();
    private static final Logger log = LoggerFactory.getLogger(PreProvisionedGroupServiceImpl.class);
    private final GroupDataService groupDataService;
    private final GroupService groupService;

    public PreProvisionedGroupServiceImpl(@Lazy GroupDataService groupDataService, @Lazy GroupService groupService) {
        this.groupDataService = groupDataService;
        this.groupService = groupService;

    }

    @Override
    public CompletableFuture<List<PreProvisionedGroups>> getAllPreProvisionedGroups(String tenantId, Integer directoyInternalId) {
        return groupDataService.getAll(tenantId, directoyInternalId)
            .thenApply(this::toPreProvisionedGroups);
    }

    @Override
    public CompletableFuture<Void> createOrUpdatePreProvisionedGroups(String tenantId, List<Group> groups) {
        // Upserts run concurrently; the returned future completes once all finish, fails if any
        // fails, and completes at once for an empty list.
        return CompletableFuture.allOf(groups.stream()
            .map(groupInfo -> createOrUpdatePreProvisionedGroup(tenantId, groupInfo))
            .toArray(CompletableFuture[]::new));
    }

    private List<PreProvisionedGroups> toPreProvisionedGroups(List<Group> groupList) {
        if (CollectionUtils.isEmpty(groupList)) {
            return new ArrayList<>();
        }
        // Non-PRE_PROVISIONED groups are dropped, then names are grouped by domain, e.g. A and B
        // in x.com and C in y.com give x.com with [A, B] and y.com with [C].
        Map<String, List<String>> domainGroups = groupList.stream().filter(group -> group.getType() == GroupType.PRE_PROVISIONED)
          .collect(Collectors.groupingBy(DirectoryEntity::getDomain, Collectors.mapping(Group::getName, Collectors.toList())));
        return domainGroups.entrySet().stream()
            .map(entry -> (new PreProvisionedGroups()).withDomain(entry.getKey()).withGroups(entry.getValue()))
            .collect(Collectors.toList());
    }

    /**
     *
     * @param tenantId - ID of tenant
     * @param inGroup - group to create or update
     * @return Future mapped to following behavior -
     *     If group exists by UUID or name and domain, it is updated using the existing group's id.
     *     If the group does not exist, it is saved as a new group.
     *     The returned group is the input group carrying the resulting id.
     *
     */
    private CompletableFuture<Group> createOrUpdatePreProvisionedGroup(String tenantId, Group inGroup) {
        // Lookup first, then update under the found id or save as new; the result is the input
        // group given the id returned by that write.
        return findGroup(tenantId, inGroup)
                .thenCompose(existingGroup -> CompletableFuture.completedFuture(inGroup).thenCompose(groupToCreateOrUpdate -> {
                    if (existingGroup.isPresent()) {
                        return groupService.update(groupToCreateOrUpdate.withId(existingGroup.get().getId()), NO_CLIENT_ID);
                    } else {
                        return groupService.save(groupToCreateOrUpdate, NO_CLIENT_ID);
                    }
                })).thenCompose(group -> CompletableFuture.completedFuture(inGroup.withId(group.getId()))
            );
    }

    private CompletableFuture<Optional<Group>> findGroup(String tenantId, Group inGroup) {
        if (Objects.nonNull(inGroup.getId())) {
            // With an id, the group is matched by id alone and name and domain are not consulted.
            return groupDataService.get(tenantId, inGroup.getId());
        } else {
            // Without an id, name and domain decide; if several groups match, the first returned
            // is used.
            return groupDataService.getGroupsByTenantIdAndDomainAndNames(tenantId, inGroup.getDomain(),List.of(inGroup.getName()))
                    .thenApply(groups -> groups.isEmpty() ? Optional.empty() : Optional.of(groups.get(0)));
        }
    }

    @Override
    public CompletableFuture<Void> deletePreProvisionedGroups(String tenantId, List<Group> groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        // Grouping by domain gives one lookup per domain instead of one per group.
        final var domainToNames = groups.stream()
                .collect(Collectors.groupingBy(
                    DirectoryEntity::getDomain,
                    Collectors.mapping(Group::getName, Collectors.toList())));
        log.info("Async fetches for groups by domain and list of names");
        final var future = domainToNames.entrySet().stream()
                .map(domainNamesEntry -> groupDataService.getGroupsByTenantIdAndDomainAndNames(tenantId,
                        domainNamesEntry.getKey(), domainNamesEntry.getValue()))
                .toList();
        // join is called only after allOf completes, so it does not block; if any lookup fails,
        // the whole future fails and nothing is deleted.
        return CompletableFuture.allOf(future.toArray(CompletableFuture[]::new))
            .thenApply(v -> future
                .stream()
                .flatMap(fetchGroups -> fetchGroups.join().stream())
                .toList())
            .thenCompose(fetchGroups -> {
                // Skips the delete call when none of the named groups exist.
                if (CollectionUtils.isEmpty(fetchGroups)) {
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                }
                return groupDataService.deleteGroupsPage(tenantId, fetchGroups, true, true);
            });
    }

}
