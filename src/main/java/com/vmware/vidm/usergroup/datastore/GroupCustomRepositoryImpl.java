/*
 * Writes group saves and deletes for the datastore under the class-level @Transactional, keeping
 * attributes, memberships, tombstones and change-event-log rows in step with each group row.
 * persist removes stale attributes first, saves the group, links upserted attributes to the saved
 * internal id, logs a creation event only for new groups, applies membership changes, then drops
 * any tombstone for the group's external id. delete and deleteGroups clear attributes and
 * memberships before removing group rows. On soft delete they also write change events and
 * tombstones keyed by tenant, GROUP type and external id, which a later persist of that external
 * id removes.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.GroupAttributeDb;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.datastore.entity.TombstoneDb;
import com.vmware.vidm.usergroup.datastore.entity.UserGroupMembershipDb;
import com.vmware.vidm.usergroup.datastore.provisioning.ResourceChangeEventLogFactory;
import com.vmware.vidm.usergroup.datastore.repository.ResourceChangeEventLogRepository;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;
import com.vmware.vidm.usergroup.model.ResourceType;

import jakarta.transaction.Transactional;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
@TraceSubsegment
public class GroupCustomRepositoryImpl implements GroupCustomRepository {

    private final GroupAttributeRepository groupAttributeRepository;
    private final GroupRepository groupRepository;
    private final GroupMembershipRepository membershipRepository;
    /**
     * Membership deletes go through this custom repository, which takes extra flag arguments,
     * while persistMemberships inserts new rows through the plain membershipRepository.
     */
    private final GroupMembershipCustomRepository groupMembershipCustomRepository;
    private final TombstoneRepository tombstoneRepository;
    private final ResourceChangeEventLogRepository resourceChangeEventLogRepository;
    private final ResourceChangeEventLogFactory resourceChangeEventLogFactory;

    public GroupCustomRepositoryImpl(final GroupRepository groupRepository,
        final GroupAttributeRepository groupAttributeRepository,
        final GroupMembershipRepository membershipRepository,
        final GroupMembershipCustomRepository groupMembershipCustomRepository,
        final TombstoneRepository tombstoneRepository,
        final ResourceChangeEventLogRepository resourceChangeEventLogRepository,
        final ResourceChangeEventLogFactory resourceChangeEventLogFactory) {

        this.groupRepository = groupRepository;
        this.groupAttributeRepository = groupAttributeRepository;
        this.membershipRepository = membershipRepository;
        this.groupMembershipCustomRepository = groupMembershipCustomRepository;
        this.tombstoneRepository = tombstoneRepository;
        this.resourceChangeEventLogRepository = resourceChangeEventLogRepository;
        this.resourceChangeEventLogFactory = resourceChangeEventLogFactory;
    }

    /**
     * Attribute deletes are flushed at once so their delete statements reach the database before
     * the group and the upserted attributes are saved.
     */
    @Override
    public GroupDb persist(final GroupDb group, final List<Long> attributesToDelete,
        final List<GroupAttributeDb> attributesToUpsert,
        final Set<Long> membersToDelete, final Set<Long> membersToAdd) {

        if (!attributesToDelete.isEmpty()) {
            this.groupAttributeRepository.deleteByInternalIdIn(attributesToDelete);
            this.groupAttributeRepository.flush();
        }
        // Taken before save because it reads the internal id, which save sets when it inserts a
        // new entity.
        boolean isNewGroup = isNewGroup(group);
        final GroupDb savedGroup = this.groupRepository.save(group);

        if (!attributesToUpsert.isEmpty()) {
            // Each upserted attribute is pointed at the saved group's internal id, which for a new
            // group exists only after save.
            attributesToUpsert
                .forEach(groupAttribute -> groupAttribute.withGroupId(savedGroup.getInternalId()));
            this.groupAttributeRepository.saveAll(attributesToUpsert);
        }

        if (isNewGroup) {
            // Creation event: the two false flags sit where delete passes parentDeleted and true,
            // and the event time is the saved group's created date.
            this.resourceChangeEventLogRepository.save((ResourceChangeEventLogDb) this.resourceChangeEventLogFactory.create(
                    savedGroup,
                    false,
                    false,
                    Optional.of(savedGroup.getCreatedDate())
                )
            );
        }

        persistMemberships(savedGroup.getTenantId(), savedGroup.getInternalId(), membersToDelete,
            membersToAdd);
        // Re-persisting a group whose external id was soft-deleted removes its tombstone; this
        // uses the input group's tenant and external id.
        deleteTombstone(group.getTenantId(), group.getExternalId());
        return savedGroup;
    }

    /**
     * Rejects a group without an internal id before removing anything. Attributes and memberships
     * go before the group row; membership deletion always gets true as its third flag, while the
     * change event uses the caller's parentDeleted.
     */
    @Override
    public void delete(GroupDb group, boolean parentDeleted, boolean softDelete) {
        if (null == group.getInternalId()) {
            throw new IllegalArgumentException("group id must not be null for delete");
        }
        this.groupAttributeRepository.deleteByGroupId(group.getInternalId());
        this.groupMembershipCustomRepository.deleteAllByTenantIdAndGroupId(
            group.getTenantId(),
            group.getInternalId(),
            true,
            softDelete
        );
        this.groupRepository.delete(group);
        if (softDelete) {
            this.resourceChangeEventLogRepository.save((ResourceChangeEventLogDb) this.resourceChangeEventLogFactory.create(
                    group,
                    parentDeleted,
                    true,
                    Optional.empty()
                )
            );
            // saveTombstone skips a blank external id, so such a group gets a change event but no
            // tombstone.
            saveTombstone(group.getTenantId(), group.getExternalId(), group.getId());
        }
    }

    /**
     * Removals run before additions, and an empty set skips its repository call. Example: delete
     * {5}, add {7, 8} gives one delete for user 5 in this group, then two new rows whose created
     * and last-modified dates share one UTC instant taken per user.
     */
    @Override
    public void persistMemberships(String tenantId, Long groupInternalId,
        Set<Long> membersToDelete, Set<Long> membersToAdd) {
        if (!membersToDelete.isEmpty()) {
            this.groupMembershipCustomRepository.deleteAllByTenantIdAndGroupIdAndUserIdIn(
                tenantId,
                groupInternalId,
                membersToDelete,
                false
            );
        }
        if (!membersToAdd.isEmpty()) {
            Set<UserGroupMembershipDb> memberships = membersToAdd.stream()
                .map(userInternalId -> {
                    LocalDateTime currentTime = LocalDateTime.now(Clock.systemUTC());
                    return new UserGroupMembershipDb(tenantId, userInternalId, groupInternalId)
                        .withCreatedDate(currentTime).withLastModifiedDate(currentTime);
                })
                .collect(Collectors.toSet());
            this.membershipRepository.saveAll(memberships);
        }
    }

    /**
     * No-op when no GROUP tombstone exists for this tenant and external id.
     */
    private void deleteTombstone(String tenantId, String externalId) {
        this.tombstoneRepository
            .findByTenantIdAndResourceTypeAndExternalId(
                tenantId,
                ResourceType.GROUP,
                externalId)
            .ifPresent(this.tombstoneRepository::delete);
    }

    private void saveTombstone(String tenantId, String externalId, UUID groupId) {
        if (!StringUtils.isBlank(externalId)) {
            this.tombstoneRepository.save(createTombstoneDb(tenantId, externalId, groupId));
        }
    }

    /**
     * Bulk form of delete: when soft deleting, tombstones are saved and flushed first, then
     * attributes and memberships are cleared by internal id, and the group rows go last.
     */
    @Override
    public void deleteGroups(final List<GroupDb> groups, final String tenantId,
        final boolean softDelete, boolean parentDeleted) {
        if (softDelete) {
            saveTombstoneBulk(groups, tenantId);
        }

        List<Long> groupInternalIds = groups.stream()
            .map(GroupDb::getInternalId)
            .collect(Collectors.toList());
        this.groupAttributeRepository.deleteByGroupIdIn(groupInternalIds);
        this.groupMembershipCustomRepository.deleteAllByTenantIdAndGroupIdIn(
            tenantId,
            groupInternalIds,
            parentDeleted,
            softDelete
        );
        // Create Resource Change Event Log records for groups before deletion.
        if (softDelete) {
            // The factory result is cast to ResourceChangeEventLogDb, and saveAllAndFlush writes
            // the events before deleteByInternalIdIn runs.
            this.resourceChangeEventLogRepository.saveAllAndFlush(groups.stream()
                .map(groupDb -> this.resourceChangeEventLogFactory
                    .create(groupDb, parentDeleted, true, Optional.empty())
                ).map(ResourceChangeEventLogDb.class::cast).collect(Collectors.toList()));
        }
        this.groupRepository.deleteByInternalIdIn(groupInternalIds);
    }

    /**
     * Groups with a blank external id are skipped; the tenant comes from the argument, not the
     * group. Example: three groups, one with a blank external id, give two tombstones.
     */
    private void saveTombstoneBulk(List<GroupDb> groups, String tenantId) {
        List<TombstoneDb> tombstoneDbs = groups.stream().filter(group -> !StringUtils
                .isBlank(group.getExternalId()))
            .map(group -> createTombstoneDb(
                tenantId,
                group.getExternalId(),
                group.getId()))
            .collect(Collectors.toList());
        this.tombstoneRepository.saveAllAndFlush(tombstoneDbs);
    }

    /**
     * Both timestamps share one UTC value, and the resource type is fixed to GROUP to match the
     * lookup in deleteTombstone.
     */
    private TombstoneDb createTombstoneDb(String tenantId, String externalId, UUID groupId) {
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        return new TombstoneDb()
            .withTenantId(tenantId)
            .withResourceType(ResourceType.GROUP)
            .withExternalId(externalId)
            .withId(groupId)
            .withCreatedDate(now)
            .withLastModifiedDate(now);
    }

    /**
     * New only when the directory internal id is not 0 and RepositoryUtil treats the internal id
     * as new, so a group in directory 0 never gets a creation event; a null directory internal id
     * fails in intValue().
     */
    private boolean isNewGroup(GroupDb group) {
        return (group.getDirectoryInternalId().intValue() !=
            0) && RepositoryUtil.isNewEntity(group.getInternalId());
    }
}
