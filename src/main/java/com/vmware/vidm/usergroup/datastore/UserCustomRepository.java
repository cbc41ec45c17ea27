/*
 * Writes users together with their attributes, group memberships, tombstones and change-event log
 * rows. persist deletes old attributes, saves the user, then attaches upserted attributes and new
 * memberships to its internal id, removes any tombstone for its external id and logs a creation
 * event for new users. delete, and deleteUsers in soft mode, do the reverse: they clear attributes
 * and memberships, record tombstones for users with an external id, log deletion events and remove
 * the users. saveUserAttributes and updateUsersAttributeByUserIdIn change one attribute definition
 * across many users.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.datastore.entity.TombstoneDb;
import com.vmware.vidm.usergroup.datastore.entity.UserAttributeDb;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.datastore.entity.UserGroupMembershipDb;
import com.vmware.vidm.usergroup.datastore.provisioning.ResourceChangeEventLogFactory;
import com.vmware.vidm.usergroup.datastore.repository.ResourceChangeEventLogRepository;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.transaction.Transactional;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * The class-level transaction wraps each public method, so a runtime exception in any step rolls
 * back the steps before it.
 */
@Repository
@Transactional
@TraceSubsegment
public class UserCustomRepository {
    private final Logger log = LoggerFactory.getLogger(UserCustomRepository.class);
    private final UserRepository userRepository;
    private final UserAttributeRepository userAttributeRepository;
    private final GroupMembershipRepository membershipRepository;
    private final GroupMembershipCustomRepository groupMembershipCustomRepository;
    private final TombstoneRepository tombstoneRepository;
    private final ResourceChangeEventLogRepository resourceChangeEventLogRepository;
    private ResourceChangeEventLogFactory resourceChangeEventLogFactory;

    public UserCustomRepository(UserRepository userRepository,
                                UserAttributeRepository userAttributeRepository,
                                GroupMembershipRepository membershipRepository,
                                GroupMembershipCustomRepository groupMembershipCustomRepository,
                                TombstoneRepository tombstoneRepository,
                                ResourceChangeEventLogRepository resourceChangeEventLogRepository,
                                ResourceChangeEventLogFactory resourceChangeEventLogFactory) {
        this.userRepository = userRepository;
        this.userAttributeRepository = userAttributeRepository;
        this.membershipRepository = membershipRepository;
        this.groupMembershipCustomRepository = groupMembershipCustomRepository;
        this.tombstoneRepository = tombstoneRepository;
        this.resourceChangeEventLogRepository = resourceChangeEventLogRepository;
        this.resourceChangeEventLogFactory = resourceChangeEventLogFactory;
    }

    /***
     * Add new user and or update existing user
     *
     * @param user {@link UserDb}
     * @param attributesToDelete List of user attribute internal id to delete {@link Long}
     * @param attributesToUpsert    List of user attribute to create or replace {@link UserAttributeDb}
     * @param groupMemberships    internal ids of the groups the user is added to
     */
    public UserDb persist(final UserDb user,
                          final List<Long> attributesToDelete,
                          final List<UserAttributeDb> attributesToUpsert,
                          final Set<Long> groupMemberships) {

        // The deletes are flushed before the user and new attributes are saved, so the delete
        // statements reach the database ahead of the inserts queued below.
        if (!attributesToDelete.isEmpty()) {
            userAttributeRepository.deleteByInternalIdIn(attributesToDelete);
            userAttributeRepository.flush();
        }

        // Decided before saving, because the saved user carries its internal id. The flag later
        // controls whether a creation event is written.
        boolean isNewUser = RepositoryUtil.isNewEntity(user.getInternalId());
        final UserDb savedUser = userRepository.save(user);
        // Uses the saved user's internal id, which for a new user exists only after the save
        // above.
        attributesToUpsert.forEach(userAttribute -> userAttribute.withUserId(savedUser.getInternalId()));
        if (!attributesToUpsert.isEmpty()) {
            userAttributeRepository.saveAll(attributesToUpsert);
        }
        // tombstone delete code
        deleteTombstone(user.getTenantId(), user.getExternalId());
        // Membership rows take the saved user's internal id, so this must follow the user save.
        if (!groupMemberships.isEmpty()) {
            persistMemberships(savedUser.getTenantId(), savedUser.getInternalId(), groupMemberships);
        }
        // change event log for newly created users
        if (isNewUser) {
            log.debug("Create ResourceChangeEvent, resourceType= {}, resourceInternalId = {}, parentIsDeleted = {}, resourceIsDeleted={}",
                    ProvisioningResourceType.USER, savedUser.getInternalId(), false, false);
            // The creation event passes false for both deletion flags and uses the saved user's
            // created date.
            resourceChangeEventLogRepository.save((ResourceChangeEventLogDb) resourceChangeEventLogFactory.create(savedUser, false, false, Optional.of(savedUser.getCreatedDate())));
        }

        return savedUser;
    }


    /***
     * Deletes a user and associated attributes and group memberships from db
     *
     * @param user {@link UserDb}
     * @param parentDeleted whether the parent of the user was deleted, recorded in the change event
     */
    public void delete(final UserDb user, boolean parentDeleted) {
        // Attributes and memberships are removed before the user row itself.
        userAttributeRepository.deleteByUserId(user.getInternalId());
        groupMembershipCustomRepository.deleteAllByTenantIdAndUserId(user.getTenantId(), user.getInternalId(), true);
        // The tombstone records the external id and the user's UUID, and is skipped when the
        // external id is blank.
        saveTombstone(user.getTenantId(), user.getExternalId(), user.getId());
        // change event log
        log.debug("Create ResourceChangeEvent, resourceType= {}, resourceInternalId = {}, parentIsDeleted = {}, resourceIsDeleted={}",
                ProvisioningResourceType.USER, user.getInternalId(), parentDeleted, true);
        userRepository.delete(user);
        // The event is built from the in-memory user after its row is removed, with the deleted
        // flag true and no date passed.
        resourceChangeEventLogRepository.save((ResourceChangeEventLogDb) resourceChangeEventLogFactory.create(user, parentDeleted, true, Optional.empty()));
    }

    /***
     * Deletes a list of users and all associated attributes and memberships
     *
     * @param users List of users to delete
     * @param parentDeleted whether the parent of the users was deleted, recorded in the change events
     */
    public void deleteUsers(final List<UserDb> users, String tenantId, boolean softDelete, boolean parentDeleted) {
        // Tombstones and change events are written only for soft deletes; a hard delete leaves no
        // record of the users.
        if (softDelete) {
            saveTombstoneBulk(users, tenantId);
        }

        // Tombstones and membership deletes use the tenantId argument, not each user's own tenant,
        // so callers pass users from that one tenant.
        List<Long> userInternalIds = users.stream().map(UserDb::getInternalId).collect(Collectors.toList());
        userAttributeRepository.deleteByUserIdIn(userInternalIds);
        groupMembershipCustomRepository.deleteAllByTenantIdAndUserIdIn(tenantId, userInternalIds, true, softDelete);
        if (softDelete) {
            log.debug("Create ResourceChangeEvent, resourceType= {}, count={}, parentIsDeleted = {}, resourceIsDeleted={}",
                    ProvisioningResourceType.USER, users.size(), parentDeleted, true);
            // One deletion event per user, all saved in a single saveAll.
            resourceChangeEventLogRepository.saveAll(users.stream()
                    .map((UserDb user) -> (ResourceChangeEventLogDb) resourceChangeEventLogFactory.create(user, parentDeleted, true, Optional.empty()))
                    .collect(Collectors.toList()));
        }
        // Users are removed last, after their attribute and membership rows.
        userRepository.deleteAll(users);
    }

    /**
     * Upserts one attribute definition for many users, with the map keyed by user internal id.
     * Stored rows for those users are loaded and their internal ids copied onto the incoming
     * attributes, so saveAll updates those rows instead of inserting duplicates. Users without a
     * stored row get an insert.
     */
    public void saveUserAttributes(final Integer uadId, final Map<Long, UserAttributeDb> attributesToUpdateMap) {

        for (final UserAttributeDb attributeDbInDb : userAttributeRepository.findByUserIdInAndUadId(attributesToUpdateMap.keySet(), uadId)) {
            if (attributesToUpdateMap.containsKey(attributeDbInDb.getUserId())) {
                final UserAttributeDb attributeToUpdate = attributesToUpdateMap.get(attributeDbInDb.getUserId());
                // Example: with map {7→a, 9→b} and only user 7 holding stored row 42, a takes
                // internal id 42 and is updated, while b is inserted.
                attributeToUpdate.setInternalId(attributeDbInDb.getInternalId());
            }
        }

        userAttributeRepository.saveAll(attributesToUpdateMap.values());
    }

    // this function is to update attributes of a big number of users.
    // so we can use one update query instead of many queries
    public int updateUsersAttributeByUserIdIn(List<Long> userIds, Integer userAttributeDefinitionId, String value) {
        // One bulk JPQL UPDATE returns the count of changed rows. Users with no row for that
        // definition get none created, and attribute entities already loaded in the persistence
        // context keep their old value.
        return userAttributeRepository.updateUsersAttributeByUserIdIn(userIds, userAttributeDefinitionId, value);
    }

    /**
     * Utility method to create UserGroupMembershipDb entity and persist into db
     *
     * @param tenantId       tenantId
     * @param userInternalId userInternalId
     * @param groupsToAdd    internal ids of the groups
     */
    private void persistMemberships(String tenantId, Long userInternalId, Set<Long> groupsToAdd) {
        // Each group id becomes one new membership row for this user; an empty set writes nothing.
        if (!groupsToAdd.isEmpty()) {
            final Set<UserGroupMembershipDb> memberships = groupsToAdd.stream().map(groupInternalId -> {
                // The time is taken per membership, so the two dates match within a row but may
                // differ slightly between rows.
                final LocalDateTime currentTime = LocalDateTime.now(Clock.systemUTC());
                return new UserGroupMembershipDb(tenantId, userInternalId, groupInternalId)
                        .withCreatedDate(currentTime)
                        .withLastModifiedDate(currentTime);
            }).collect(Collectors.toSet());

            membershipRepository.saveAll(memberships);
        }
    }

    private void deleteTombstone(String tenantId, String externalId) {
        // Deletes the USER tombstone for this external id when one exists and does nothing
        // otherwise.
        tombstoneRepository.findByTenantIdAndResourceTypeAndExternalId(tenantId, ResourceType.USER, externalId).ifPresent(tombstoneRepository::delete);
    }

    private void saveTombstone(String tenantId, String externalId, UUID userId) {
        // A blank external id gets no tombstone, so such users cannot be matched later by
        // deleteTombstone.
        if (!StringUtils.isBlank(externalId)) {
            tombstoneRepository.save(createTombstoneDb(tenantId, externalId, userId));
        }
    }

    private void saveTombstoneBulk(List<UserDb> users, String tenantId) {
        // Applies the same blank external id filter as saveTombstone, one tombstone per remaining
        // user.
        List<TombstoneDb> tombstoneDbs = users.stream()
                .filter(user -> !StringUtils.isBlank(user.getExternalId()))
                .map(user -> createTombstoneDb(tenantId, user.getExternalId(), user.getId()))
                .collect(Collectors.toList());
        tombstoneRepository.saveAll(tombstoneDbs);
    }

    private TombstoneDb createTombstoneDb(String tenantId, String externalId, UUID userId) {
        // The tombstone carries the user's UUID through withId and uses the deletion time in UTC
        // for both its created and last-modified dates.
        final LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        return new TombstoneDb()
                .withTenantId(tenantId)
                .withResourceType(ResourceType.USER)
                .withExternalId(externalId)
                .withId(userId)
                .withCreatedDate(now)
                .withLastModifiedDate(now);
    }
}
