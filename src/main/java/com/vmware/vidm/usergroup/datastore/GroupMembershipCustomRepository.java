/*
 * Each public method removes membership rows for one tenant, keyed by a group, a set of groups, a
 * group plus some users, a user, or a set of users. Before the delete, it looks up the matching
 * membership internal ids through the same repository and turns each id into a change-event row
 * via the factory. The class-level transaction makes the event inserts and the delete commit or
 * roll back together. Of the five deletes, the group, group-set and user-set ones log only when
 * softDelete is true; the other two always log.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.datastore.provisioning.ResourceChangeEventLogFactory;
import com.vmware.vidm.usergroup.datastore.repository.ResourceChangeEventLogRepository;

import jakarta.transaction.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * This wraps membership deletes so that, where requested, a change-event row is written for each
 * removed membership. The ids are read before the delete, because afterwards the lookup would find
 * nothing.
 */
@Transactional
@Repository
@TraceSubsegment
public class GroupMembershipCustomRepository {

    /**
     * Does both the id lookups and the deletes, so each pair of calls works on one table.
     */
    private final GroupMembershipRepository groupMembershipRepository;
    private final ResourceChangeEventLogRepository resourceChangeEventLogRepository;
    /**
     * Builds the membership event objects; resourceChangeEventLogRepository stores them.
     */
    private final ResourceChangeEventLogFactory resourceChangeEventLogFactory;

    public GroupMembershipCustomRepository(GroupMembershipRepository groupMembershipRepository,
        ResourceChangeEventLogRepository resourceChangeEventLogRepository,
        ResourceChangeEventLogFactory resourceChangeEventLogFactory) {
        this.groupMembershipRepository = groupMembershipRepository;
        this.resourceChangeEventLogRepository = resourceChangeEventLogRepository;
        this.resourceChangeEventLogFactory = resourceChangeEventLogFactory;
    }

    /**
     * A change event is logged only on soft delete. Otherwise the rows are removed silently.
     */
    public void deleteAllByTenantIdAndGroupId(String tenantId, Long groupInternalId,
        boolean parentDeleted, boolean softDelete) {
        // With softDelete false, findAllIdsByGroupId is never called, so no ids are read and no
        // events are written.
        if (softDelete) {
            saveAllToResourceChangeEventDb(
                tenantId,
                this.groupMembershipRepository.findAllIdsByGroupId(tenantId, groupInternalId),
                parentDeleted
            );
        }
        // Uses the same tenant and group filters as the lookup above, so the logged ids are the
        // rows this delete removes.
        this.groupMembershipRepository.deleteAllByTenantIdAndGroupId(tenantId, groupInternalId);
    }

    /**
     * Bulk form of the single-group delete: one lookup and one delete cover every group in the
     * collection.
     */
    public void deleteAllByTenantIdAndGroupIdIn(String tenantId,
        Collection<Long> groupInternalIds, boolean parentDeleted, boolean softDelete) {
        if (softDelete) {
            saveAllToResourceChangeEventDb(
                tenantId,
                this.groupMembershipRepository.findAllIdsByGroupIdIn(tenantId, groupInternalIds),
                parentDeleted
            );
        }
        this.groupMembershipRepository.deleteAllByTenantIdAndGroupIdIn(tenantId, groupInternalIds);
    }

    /**
     * This always logs change events, with no soft-delete switch.
     */
    public void deleteAllByTenantIdAndGroupIdAndUserIdIn(String tenantId, Long groupInternalId,
        Collection<Long> userInternalIds, boolean parentDeleted) {
        // Filters on tenant, group and user ids exactly as the delete below does. Users who are
        // not members of the group add no event.
        saveAllToResourceChangeEventDb(
            tenantId,
            this.groupMembershipRepository
                .findAllByGroupIdAndUserIdIn(tenantId, groupInternalId, userInternalIds),
            parentDeleted
        );
        this.groupMembershipRepository
            .deleteAllByTenantIdAndGroupIdAndUserIdIn(tenantId, groupInternalId, userInternalIds);
    }

    /**
     * This always logs change events, like the group-and-users variant.
     */
    public void deleteAllByTenantIdAndUserId(String tenantId, Long userInternalId,
        boolean parentDeleted) {
        // A user with no memberships yields an empty list, so no events are saved and the delete
        // removes nothing.
        saveAllToResourceChangeEventDb(
            tenantId,
            this.groupMembershipRepository.findAllByUserId(tenantId, userInternalId),
            parentDeleted
        );
        this.groupMembershipRepository.deleteAllByTenantIdAndUserId(tenantId, userInternalId);
    }

    public void deleteAllByTenantIdAndUserIdIn(String tenantId, Collection<Long> userInternalIds,
        boolean parentDeleted, boolean softDelete) {
        // The softDelete switch works as in the group deletes, here keyed on users.
        if (softDelete) {
            saveAllToResourceChangeEventDb(
                tenantId,
                this.groupMembershipRepository.findAllByUserIdIn(tenantId, userInternalIds),
                parentDeleted
            );
        }
        this.groupMembershipRepository.deleteAllByTenantIdAndUserIdIn(tenantId, userInternalIds);
    }

    /**
     * One event is written per membership internal id. An empty list saves nothing.
     */
    private void saveAllToResourceChangeEventDb(final String tenantId,
        final List<Long> membershipInternalIds, final boolean parentDeleted) {
        // Example: ids [7, 9] give two events, each built with the tenant, parentDeleted and true.
        // The cast fits the element type that saveAll expects.
        List<ResourceChangeEventLogDb> resourceChangeEventLogDbList = membershipInternalIds.stream()
            .map(membershipInternalId -> this.resourceChangeEventLogFactory
                .createForMembershipResource(tenantId, membershipInternalId, parentDeleted, true))
            .map(ResourceChangeEventLogDb.class::cast)
            .collect(Collectors.toList());
        // Runs before the caller's delete, inside the same transaction.
        this.resourceChangeEventLogRepository.saveAll(resourceChangeEventLogDbList);
    }
}
