/*
 * Builds user views that carry role assignments, joining each user's direct roles with the roles
 * inherited through group membership. For a single user, SCIM attributes are fetched first, then
 * the user's direct roles and the roles of their groups are loaded and keyed by role id, expiry
 * and resources, so each role records whether it came directly, through groups, or both. For a
 * page of users, users come from the user datastore, direct roles and group roles are bulk-loaded
 * at the same time, and each user's two lists are merged by role name, expiry and resources. A
 * separate blocking path merges roles by name alone. The merge helpers add to the membership-type
 * and group-id sets of the media objects they have already built, so those sets must be mutable.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.mapper.UsersAndGroupsRolesScimMapper;
import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.operations.usergroup.UserGroupScimOperations;
import com.vmware.vidm.accesscontrol.role.RoleSearchMedia;
import com.vmware.vidm.accesscontrol.subject.MembershipType;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;
import com.vmware.vidm.accesscontrol.user.UserRoleDetailsMedia;
import com.vmware.vidm.accesscontrol.user.UserRolesList;
import com.vmware.vidm.accesscontrol.util.RoleUtil;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.model.GroupMembership;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.business.User;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * Stateless Spring service; all collaborators arrive through the constructor and are only read
 * afterwards, so one instance can serve concurrent requests.
 */
@Service
public class UserRolesService {

    private final UserGroupScimOperations scimOperations;

    private final RoleAssignmentsDataService roleAssignmentDataService;

    private final UsersAndGroupsRolesScimMapper scimMapper;

    private final UserDataService userDataService;

    /**
     * Stands in for the expiry part of a role key string when a role has no expiry, so
     * non-expiring roles still produce a complete three-part key.
     */
    private static final String NO_EXPIRATION_KEY_SUFFIX = "NO_EXPIRATION";

    public static final String SCIM_EMAILS_ATTRIBUTE = "emails";
    public static final String SCIM_DOMAIN_ATTRIBUTE = "domain";
    public static final String SCIM_DISPLAY_NAME_ATTRIBUTE = "displayName";
    public static final String SCIM_USERNAME_ATTRIBUTE = "userName";
    public static final String SCIM_NAME_ATTRIBUTE = "name";
    public static final String SCIM_GROUPS_ATTRIBUTE = "groups";
    public static final String SCIM_ACTIVE_ATTRIBUTE = "active";

    /**
     * Attribute names requested from the SCIM lookup in getScimUser; groups must be among them
     * because getUserByIdWithRoles reads the user's group ids from the SCIM result.
     */
    public static final List<String> SCIM_USER_ATTRIBUTES = List.of(
            SCIM_DISPLAY_NAME_ATTRIBUTE,
            SCIM_USERNAME_ATTRIBUTE,
            SCIM_EMAILS_ATTRIBUTE,
            SCIM_DOMAIN_ATTRIBUTE,
            SCIM_NAME_ATTRIBUTE,
            SCIM_GROUPS_ATTRIBUTE,
            SCIM_ACTIVE_ATTRIBUTE
    );


    public UserRolesService(final UserGroupScimOperations scimOperations,
                            final RoleAssignmentsDataService roleAssignmentDataService,
                            final UsersAndGroupsRolesScimMapper scimMapper,
                            final UserDataService userDataService) {
        this.scimOperations = scimOperations;
        this.roleAssignmentDataService = roleAssignmentDataService;
        this.scimMapper = scimMapper;
        this.userDataService = userDataService;
    }


    /**
     * Asynchronous single-user lookup: the SCIM user is mapped to a details object, its group ids
     * are parsed as UUIDs, and populateUserRoles fills in the roles. A group id that is not a
     * valid UUID makes UUID.fromString throw, which completes the returned future exceptionally.
     */
    public CompletableFuture<UserRoleDetailsMedia> getUserByIdWithRoles(final String tenantId, UUID userId) {
        return getScimUser(tenantId, userId)
                .thenCompose(scimUser -> {
                    UserRoleDetailsMedia userRoleDetailsMedia = scimMapper.toUserRoleDetailsMedia(scimUser);
                    List<UUID> groupIds = scimUser.getGroups().stream()
                            .map(ScimUser.ScimUserGroup::getGroupId)
                            .map(UUID::fromString)
                            .toList();
                    return populateUserRoles(tenantId, userRoleDetailsMedia, groupIds);
                });
    }


    /**
     * Returns one page of users with merged roles. The user page is loaded with a blocking call;
     * the role lookups that follow are asynchronous. pageNumber is one-based at this boundary, and
     * getUsers converts it to the zero-based index used by the datastore.
     */
    public CompletableFuture<UserRolesList> getUsersWithRoles(String tenantId, RoleSearchMedia roleSearchMedia,
                                                              Integer pageNumber, Integer pageSize,
                                                              FilterGroup filterGroup) {
        UserRolesList result = new UserRolesList();
        Page<User> userPage = getUsers(tenantId, filterGroup, roleSearchMedia.getSortBy(),
                roleSearchMedia.getSortOrder(), pageNumber, pageSize);

        if (CollectionUtils.isNotEmpty(userPage.getContent())) {
            List<User> users = userPage.getContent();
            List<UUID> userIds = users.stream()
                    .map(Identifiable::getId).toList();

            // Bulk load direct user roles
            CompletableFuture<Map<UUID, List<RoleAssignment>>> userRolesFuture =
                    roleAssignmentDataService.getUsersRoles(tenantId, userIds);

            // Bulk load group memberships and group roles
            CompletableFuture<Map<UUID, List<SubjectRoleMedia>>> userGroupRolesFuture =
                    getUserGroupRolesInBulk(tenantId, users);

            return userRolesFuture.thenCombine(userGroupRolesFuture, (userRolesMap, userGroupRolesMap) -> {
                List<UserRoleDetailsMedia> userRoleDetailsMediaList = users.stream().map(user -> {
                    UserRoleDetailsMedia userRoleDetailsMedia = new UserRoleDetailsMedia();
                    // Pulls first name, last name, email and active flag from the stored
                    // attributes by comparing each attribute's full SCIM URN. Only the active URN
                    // is compared case-insensitively. Attributes with other URNs are ignored, and
                    // a missing attribute leaves the field unset.
                    user.getAttributes().forEach(userAttribute -> {
                        if ("urn:ietf:params:scim:schemas:core:2.0:User:name.givenName".equals(
                                userAttribute.getUserAttributeDefinition().getScimAttributeName()
                        )) {
                            userRoleDetailsMedia.setFirstName(userAttribute.getSingleValue().orElse(null));
                        } else if ("urn:ietf:params:scim:schemas:core:2.0:User:name.familyName".equals(
                                userAttribute.getUserAttributeDefinition().getScimAttributeName()
                        )) {
                            userRoleDetailsMedia.setLastName(userAttribute.getSingleValue().orElse(null));
                        } else if ("urn:ietf:params:scim:schemas:core:2.0:User:emails".equals(
                                userAttribute.getUserAttributeDefinition().getScimAttributeName()
                        )) {
                            userRoleDetailsMedia.setEmail(userAttribute.getSingleValue().orElse(null));
                        } else if ("urn:ietf:params:scim:schemas:core:2.0:User:active".equalsIgnoreCase(
                                userAttribute.getUserAttributeDefinition().getScimAttributeName()
                        )) {
                            userRoleDetailsMedia.setActive(userAttribute.getSingleValueAsBoolean());
                        }
                    });
                    // Identity fields come straight from the User entity, not from attributes, so
                    // they are filled even when the user has no attributes at all.
                    userRoleDetailsMedia.setUserId(user.getId().toString());
                    userRoleDetailsMedia.setUserName(user.getUsername());
                    userRoleDetailsMedia.setAcct(user.getAcct());
                    userRoleDetailsMedia.setDomain(user.getDomain());
                    userRoleDetailsMedia.setName(user.getDisplayName());

                    // Merge direct and group roles using pre-loaded bulk data
                    List<SubjectRoleMedia> combinedRoles = getCombinedUserRolesFromBulkData(
                            userRolesMap.getOrDefault(user.getId(), Collections.emptyList()),
                            userGroupRolesMap.getOrDefault(user.getId(), Collections.emptyList())
                    );
                    userRoleDetailsMedia.setRoles(combinedRoles);
                    return userRoleDetailsMedia;
                }).toList();

                result.setItems(userRoleDetailsMediaList);
                // The datastore index is zero-based, so one is added to report the page number to
                // callers as one-based. The total is narrowed to int and would overflow past
                // Integer.MAX_VALUE.
                result.setTotalCount((int) userPage.getTotalElements());
                result.setPageNumber(userPage.getNumber() + 1);
                result.setPageSize(userPage.getSize());
                result.setTotalPages(userPage.getTotalPages());
                result.buildUris("/acs/users/search");
                return result;
            });
        }

        // Empty-page branch: no role queries are made, but the paging metadata and URIs are still
        // filled so callers get consistent totals, for example when asking for a page past the
        // last one.
        result.setItems(Collections.emptyList());
        result.setTotalCount((int) userPage.getTotalElements());
        result.setPageNumber(userPage.getNumber() + 1);
        result.setPageSize(userPage.getSize());
        result.setTotalPages(userPage.getTotalPages());
        result.buildUris("/acs/users/search");

        return CompletableFuture.completedFuture(result);
    }

    /**
     * Bulk load group roles for all users.
     * Loads the group memberships of every user, then fetches the roles of all
     * collected groups in a single request and maps them back to the users.
     */
    private CompletableFuture<Map<UUID, List<SubjectRoleMedia>>> getUserGroupRolesInBulk(String tenantId, List<User> users) {
        // Get the group memberships for all users in parallel
        Map<UUID, CompletableFuture<List<GroupMembership>>> membershipFutures = users.stream()
                .collect(Collectors.toMap(
                        Identifiable::getId,
                        user -> userDataService.getGroupMemberships(tenantId, user.getInternalId())
                ));

        // Wait for all memberships to be loaded
        CompletableFuture<Void> allMemberships = CompletableFuture.allOf(
                membershipFutures.values().toArray(new CompletableFuture[0])
        );

        // Once allOf has completed, every membership future is done, so the join calls inside this
        // stage return at once without blocking.
        return allMemberships.thenCompose(v -> {
            // Collect all unique group IDs from all users
            Set<UUID> allGroupIds = membershipFutures.values().stream()
                    .flatMap(future -> future.join().stream())
                    .map(GroupMembership::getGroupId)
                    .collect(Collectors.toSet());

            // Skips the group-role query when no user belongs to any group; every user still gets
            // an empty list so later lookups find an entry.
            if (allGroupIds.isEmpty()) {
                // No groups found for any user, return empty role lists
                return CompletableFuture.completedFuture(
                        users.stream().collect(Collectors.toMap(Identifiable::getId, u -> Collections.emptyList()))
                );
            }

            // Single bulk request to get all group roles
            return roleAssignmentDataService.getGroupsRoles(tenantId, new ArrayList<>(allGroupIds))
                    .thenApply(groupRolesMap -> {
                        // Map group roles back to users
                        Map<UUID, List<SubjectRoleMedia>> result = new HashMap<>();
                        // Each user's group roles are built per membership: every assignment of a
                        // group becomes its own media tagged GROUP, holding only that group's id.
                        // A role granted through two groups therefore appears twice here and is
                        // folded together later in getCombinedUserRolesFromBulkData.
                        for (User user : users) {
                            List<GroupMembership> userMemberships = membershipFutures.get(user.getId()).join();
                            List<SubjectRoleMedia> userGroupRoles = new ArrayList<>();

                            for (GroupMembership membership : userMemberships) {
                                List<RoleAssignment> groupRoles = groupRolesMap.getOrDefault(
                                        membership.getGroupId(), Collections.emptyList()
                                );
                                for (RoleAssignment roleAssignment : groupRoles) {
                                    SubjectRoleMedia groupRoleMedia = RoleUtil.mapToSubjectRoleMedia(roleAssignment);
                                    groupRoleMedia.setMembershipType(EnumSet.of(MembershipType.GROUP));
                                    // Sets.newHashSet gives a mutable set, which the bulk merge
                                    // relies on when it adds group ids from other matching group
                                    // roles.
                                    groupRoleMedia.setGroupIds(Sets.newHashSet(membership.getGroupId().toString()));
                                    userGroupRoles.add(groupRoleMedia);
                                }
                            }
                            result.put(user.getId(), userGroupRoles);
                        }
                        return result;
                    });
        });
    }

    /**
     * Immutable record for role deduplication key.
     * Provides proper equals(), hashCode(), and toString() implementations.
     */
    public record RoleKey(String roleName, Long expiresAt, List<String> resources) {
    }


    /**
     * Merges direct and group roles using pre-loaded bulk data.
     * Takes direct roles as parameter instead of loading them.
     */
    private List<SubjectRoleMedia> getCombinedUserRolesFromBulkData(
            List<RoleAssignment> directRoles,
            List<SubjectRoleMedia> groupRoles) {

        // Direct roles go in first, each with a fresh mutable DIRECT set and an empty mutable
        // group-id set. Group roles with the same key are then folded into them instead of being
        // added as separate entries.
        Map<RoleKey, SubjectRoleMedia> mergedRolesMap = new HashMap<>();

        // Start with user direct roles (passed as parameter)
        directRoles.forEach(roleAssignment -> {
            SubjectRoleMedia subjectRoleMedia = RoleUtil.mapToSubjectRoleMedia(roleAssignment);
            subjectRoleMedia.setMembershipType(EnumSet.of(MembershipType.DIRECT));
            subjectRoleMedia.setGroupIds(new HashSet<>());
            // Two direct assignments with equal keys collapse into one entry, and the later one
            // wins because put replaces the earlier value.
            mergedRolesMap.put(new RoleKey(
                            subjectRoleMedia.getName(),
                            subjectRoleMedia.getExpiresAt(),
                            subjectRoleMedia.getResources()),
                    subjectRoleMedia);
        });

        // Merge group roles
        groupRoles.forEach(groupRoleMedia -> {
            RoleKey groupRoleKey = new RoleKey(
                    groupRoleMedia.getName(),
                    groupRoleMedia.getExpiresAt(),
                    groupRoleMedia.getResources()
            );

            // Example: a direct "admin" with no expiry and resources [r1], plus the same role
            // through group g1, yields one entry with membership {DIRECT, GROUP} and group ids
            // {g1}. Any later match through g2 adds g2 to that same set.
            if (mergedRolesMap.containsKey(groupRoleKey)) {
                SubjectRoleMedia existingRole = mergedRolesMap.get(groupRoleKey);
                existingRole.getMembershipType().add(MembershipType.GROUP);
                existingRole.getGroupIds().addAll(groupRoleMedia.getGroupIds());
            } else {
                // The first group role for a key is stored as it is. Its EnumSet and HashSet are
                // mutable, so later matches through other groups can be added to them in place.
                mergedRolesMap.put(groupRoleKey, groupRoleMedia);
            }
        });

        // HashMap order is not kept, so the roles come back in no fixed order.
        return new ArrayList<>(mergedRolesMap.values());
    }

    /**
     * Builds a string key of the form roleId|expiry|hash. Resources are sorted before joining, so
     * key equality does not depend on set iteration order. Example: role 7, no expiry, resources
     * {b, a} gives "7|NO_EXPIRATION|" followed by the MD5 hex of "a, b". roleId must be non-null
     * or toString throws.
     */
    private String generateRoleKeyString(Long roleId, LocalDateTime expiresAt, Set<String> resources) {
        String expiresAtPart = (expiresAt != null) ? expiresAt.toString() : NO_EXPIRATION_KEY_SUFFIX;
        String sortedResources = CollectionUtils.isEmpty(resources) ? "" :
                resources.stream().sorted().collect(Collectors.joining(", "));
        String resourcesHash = DigestUtils.md5Hex(sortedResources);

        return roleId.toString() + "|" + expiresAtPart + "|" + resourcesHash;
    }


    /**
     * Single-user merge, keyed by generateRoleKeyString. The parallel maps hold, per key, the
     * membership types, the granting group ids, the resource ids and the first assignment seen,
     * which serves as the template for the output media. The result is written onto the passed
     * details object, not returned.
     */
    private void addMembershipType(List<RoleAssignment> userDirectRoles, UserRoleDetailsMedia userRoleDetailsMedia,
                                   Map<UUID, List<RoleAssignment>> groupRolesMap) {

        Map<String, Set<MembershipType>> roleMembershipMap = new HashMap<>();
        Map<String, Set<String>> roleGroupMap = new HashMap<>();
        Map<String, Set<String>> roleResourceMap = new HashMap<>();
        Map<String, RoleAssignment> roleReferenceMap = new HashMap<>();

        for (RoleAssignment role : userDirectRoles) {
            Set<String> resourceIds = role.getResourceGroups()
                    .stream().map(ResourceGroup::getResourceId)
                    .collect(Collectors.toSet());
            String roleKeyString = generateRoleKeyString(role.getRoleId(), role.getExpiresAt(), resourceIds);
            // putIfAbsent keeps the first assignment seen for a key. Direct roles are processed
            // before group roles, so when a role is both direct and inherited, the direct
            // assignment's fields are used.
            roleReferenceMap.putIfAbsent(roleKeyString, role);
            roleMembershipMap.computeIfAbsent(roleKeyString, k -> new HashSet<>())
                    .add(MembershipType.DIRECT);
            if (CollectionUtils.isNotEmpty(role.getResourceGroups())) {
                roleResourceMap.computeIfAbsent(roleKeyString, k -> new HashSet<>())
                        .addAll(resourceIds);
            }
        }

        // Each group's assignments add GROUP and that group's id under their key. The same role
        // inherited from two groups collects both ids under one key.
        for (Map.Entry<UUID, List<RoleAssignment>> groupRoleEntry : groupRolesMap.entrySet()) {
            UUID groupId = groupRoleEntry.getKey();
            for (RoleAssignment role : groupRoleEntry.getValue()) {
                String roleKeyString = generateRoleKeyString(role.getRoleId(), role.getExpiresAt(),
                        role.getResourceGroups().stream().map(ResourceGroup::getResourceId)
                                .collect(Collectors.toSet()));
                roleReferenceMap.putIfAbsent(roleKeyString, role);

                roleMembershipMap.computeIfAbsent(roleKeyString, k -> new HashSet<>())
                        .add(MembershipType.GROUP);
                roleGroupMap.computeIfAbsent(roleKeyString, k -> new HashSet<>())
                        .add(groupId.toString());
                if (CollectionUtils.isNotEmpty(role.getResourceGroups())) {
                    roleResourceMap.computeIfAbsent(roleKeyString, k -> new HashSet<>())
                            .addAll(role.getResourceGroups().stream()
                                    .map(ResourceGroup::getResourceId)
                                    .collect(Collectors.toSet()));
                }
            }
        }

        // Builds one media per distinct key, taking its membership types, its group ids (empty
        // when only direct) and the resource ids gathered for that key.
        List<SubjectRoleMedia> roleMediaList = roleMembershipMap.entrySet().stream()
                .map(roleMembershipEntry -> {
                    String roleKeyString = roleMembershipEntry.getKey();
                    RoleAssignment originalRole = roleReferenceMap.get(roleKeyString);
                    if (originalRole == null) {
                        return null;
                    }
                    SubjectRoleMedia subjectRoleMedia = RoleUtil.mapToSubjectRoleMedia(originalRole);
                    subjectRoleMedia.setMembershipType(roleMembershipEntry.getValue());
                    Set<String> groupIdsSet = roleGroupMap.getOrDefault(roleKeyString, Collections.emptySet());
                    subjectRoleMedia.setGroupIds(groupIdsSet);

                    Set<String> aggregatedResources = roleResourceMap.getOrDefault(roleKeyString, Collections.emptySet());
                    // Resources come from a set, so duplicates are removed and their order is not
                    // defined.
                    subjectRoleMedia.setResources(aggregatedResources.stream().toList());
                    return subjectRoleMedia;
                })
                .filter(Objects::nonNull)
                .toList();

        userRoleDetailsMedia.setRoles(roleMediaList);
    }


    /**
     * The lookup is asked only for the attributes listed in SCIM_USER_ATTRIBUTES.
     */
    public CompletableFuture<ScimUser> getScimUser(final String tenantId, final UUID userId) {
        return scimOperations.getScimUserInfo(tenantId, userId, SCIM_USER_ATTRIBUTES);
    }

    /**
     * Runs the two role queries one after the other: non-expired direct roles for the user id held
     * in the details object, then the roles of the given groups. The details object is changed in
     * place and is also the value of the returned future. Its user id must parse as a UUID.
     */
    public CompletableFuture<UserRoleDetailsMedia> populateUserRoles(final String tenantId,
                                                                     final UserRoleDetailsMedia userRoleDetailsMedia,
                                                                     List<UUID> groupIds) {
        // Fetch direct user roles, then the roles of the user's groups
        return roleAssignmentDataService
                .getNotExpiredUserRoles(tenantId, UUID.fromString(userRoleDetailsMedia.getUserId()))
                .thenCompose(userRoles -> {

                    // A null result from the direct-role query is treated as having no direct
                    // roles, so addMembershipType can always iterate it.
                    final List<RoleAssignment> directUserRoles = Objects.requireNonNullElse(userRoles, new ArrayList<>());

                    return roleAssignmentDataService.getGroupsRoles(tenantId, groupIds)
                            .thenApply(groupRolesMap -> {
                                addMembershipType(directUserRoles, userRoleDetailsMedia, groupRolesMap);
                                return userRoleDetailsMedia;
                            });
                });
    }

    /**
     * Takes a one-based page number; zero or a negative value is treated as the first page before
     * the shift to the zero-based index the datastore expects. An empty sort order defaults to
     * ascending. join blocks the calling thread until the query finishes.
     */
    public Page<User> getUsers(String tenantId,
                               FilterGroup filterGroup,
                               String sortBy,
                               String sortOrder,
                               int pageNumber,
                               int pageSize) {
        if (pageNumber <= 0) {
            pageNumber = 1;
        }
        String effectiveSortOrder = StringUtils.defaultIfEmpty(sortOrder, "asc");
        return userDataService
                .getAllByFilterConditions(tenantId, filterGroup, sortBy, effectiveSortOrder, pageNumber - 1, pageSize)
                .join();
    }

    /**
     * Blocking merge keyed by role name only, unlike the bulk path, so assignments of one role
     * with different expiry or resources collapse into a single entry. Direct roles come from
     * getUserRoles, and the group roles are then folded in through mergeSubjectRoleMedia.
     */
    public List<SubjectRoleMedia> getCombinedUserRoles(String tenantId, User user) {
        Map<String, SubjectRoleMedia> mergedRolesMap = new HashMap<>();

        // Retrieve and map direct user roles
        roleAssignmentDataService.getUserRoles(tenantId, user.getId()).join()
                .forEach(roleAssignment -> {
                    SubjectRoleMedia subjectRoleMedia = RoleUtil.mapToSubjectRoleMedia(roleAssignment);
                    subjectRoleMedia.setMembershipType(EnumSet.of(MembershipType.DIRECT));
                    subjectRoleMedia.setGroupIds(new HashSet<>());
                    // The sets set here are mutable, which mergeSubjectRoleMedia needs when it
                    // adds GROUP and group ids to an existing direct entry.
                    mergedRolesMap.put(subjectRoleMedia.getName(), subjectRoleMedia);
                });

        // Fetch group roles and merge them
        userDataService
                .getGroupMemberships(tenantId, user.getInternalId())
                .thenApply(groupMemberships -> groupMemberships.stream()
                        .map(GroupMembership::getGroupId)
                        .toList())
                .thenCompose(groupIds -> roleAssignmentDataService.getGroupsRoles(tenantId, groupIds))
                .join()
                .forEach((currentGroupId, roleAssignmentsForGroup) -> {
                    // Each group's assignments are merged with that group's id, so a role
                    // inherited from several groups keeps one entry listing all of those group
                    // ids.
                    roleAssignmentsForGroup.forEach(roleAssignment -> {
                        SubjectRoleMedia groupRoleMedia = RoleUtil.mapToSubjectRoleMedia(roleAssignment);
                        // Pass the current groupId being processed to mergeSubjectRoleMedia
                        mergeSubjectRoleMedia(mergedRolesMap, groupRoleMedia, currentGroupId.toString());
                    });
                });

        return new ArrayList<>(mergedRolesMap.values());
    }

    /**
     * Folds one group-derived role into the map by name. A match gains GROUP and the group id;
     * otherwise the new media is tagged GROUP only, given a new set holding this group id, and
     * stored.
     */
    private void mergeSubjectRoleMedia(Map<String, SubjectRoleMedia> mergedRolesMap, SubjectRoleMedia newRoleMedia, String associatedGroupId) {
        String roleName = newRoleMedia.getName();

        if (mergedRolesMap.containsKey(roleName)) {
            // Role already exists, update membership type and add groupId
            SubjectRoleMedia existingRoleMedia = mergedRolesMap.get(roleName);
            // Adding to an existing EnumSet keeps DIRECT if it is there, so a role that is both
            // direct and inherited ends up as {DIRECT, GROUP}.
            existingRoleMedia.getMembershipType().add(MembershipType.GROUP); // Role is now also from a group
            existingRoleMedia.getGroupIds().add(associatedGroupId);
        } else {
            // Role is new to the map, set membership type to GROUP and add groupId
            newRoleMedia.setMembershipType(EnumSet.of(MembershipType.GROUP));
            Set<String> newGroupIds = new HashSet<>(); // Initialize a new set for group IDs
            newGroupIds.add(associatedGroupId);
            newRoleMedia.setGroupIds(newGroupIds);
            mergedRolesMap.put(roleName, newRoleMedia);
        }
    }

}
