/*
 * Returns groups with their role assignments along two paths. getGroupByIdWithRoles fetches one
 * group's SCIM record with a fixed attribute set, maps it and builds its account identifier, then
 * attaches its non-expired roles through populateGroupRoles. getGroupsWithRoles validates id-type
 * filter values as UUIDs, loads one page of groups and fetches roles for all of that page's ids in
 * a single batch call. Both of its data calls are joined, so it blocks the caller. In both paths
 * every role is reported with DIRECT membership.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.InvalidSearchFilterException;
import com.vmware.vidm.accesscontrol.group.GroupRoleDetailsMedia;
import com.vmware.vidm.accesscontrol.group.GroupRolesList;
import com.vmware.vidm.accesscontrol.mapper.UsersAndGroupsRolesScimMapper;
import com.vmware.vidm.accesscontrol.model.FilterGroup;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.operations.usergroup.UserGroupScimOperations;
import com.vmware.vidm.accesscontrol.role.RoleSearchMedia;
import com.vmware.vidm.accesscontrol.subject.MembershipType;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;
import com.vmware.vidm.accesscontrol.util.RoleUtil;
import com.vmware.vidm.accesscontrol.util.Utils;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.business.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public class GroupRolesService {

    private final UserGroupScimOperations scimOperations;
    private final RoleAssignmentsDataService roleAssignmentDataService;
    private final GroupDataService groupDataService;
    private final UsersAndGroupsRolesScimMapper scimMapper;

    public static final String SCIM_GROUPS_ATTRIBUTE = "groups";
    public static final String SCIM_DISPLAY_NAME_ATTRIBUTE = "displayName";
    public static final String SCIM_ID_ATTRIBUTE = "id";
    /**
     * These are the only attributes requested from SCIM for a single group.
     */
    public static final List<String> SCIM_GROUP_ATTRIBUTES = List.of(SCIM_GROUPS_ATTRIBUTE, SCIM_DISPLAY_NAME_ATTRIBUTE, SCIM_ID_ATTRIBUTE);

    public static final String GROUP_ID_CAMEL_CASE = "groupId";
    public static final String GROUP_ID_SNAKE_CASE = "group_id";
    public static final String GROUPID = "groupid";

    /**
     * Filter keys whose values must be UUIDs; matching is exact and case-sensitive, so a key of
     * "GroupId" is not checked.
     */
    public static final Set<String> ID_ATTRUBITE_NAMES = Set.of(SCIM_ID_ATTRIBUTE, GROUP_ID_CAMEL_CASE, GROUP_ID_SNAKE_CASE, GROUPID);

    public GroupRolesService(final UserGroupScimOperations scimOperations,
                             final RoleAssignmentsDataService roleAssignmentDataService,
                             final UsersAndGroupsRolesScimMapper scimMapper,
                             final GroupDataService groupDataService) {
        this.scimOperations = scimOperations;
        this.roleAssignmentDataService = roleAssignmentDataService;
        this.groupDataService = groupDataService;
        this.scimMapper = scimMapper;
    }

    /**
     * Roles are loaded only after the SCIM lookup completes, because populateGroupRoles reads the
     * group id from the mapped media.
     */
    public CompletableFuture<GroupRoleDetailsMedia> getGroupByIdWithRoles(final String tenantId,
                                                                          final UUID groupId) {
        return getScimGroup(tenantId, groupId)
                .thenCompose(scimGroup -> {
                    final GroupRoleDetailsMedia groupRoleDetailsMedia = scimMapper.toGroupRoleDetailsMedia(scimGroup);
                    groupRoleDetailsMedia.setAcct(
                            Utils.buildAccountIdentifier(groupRoleDetailsMedia.getGroupName(), groupRoleDetailsMedia.getDomain()));
                    return populateGroupRoles(tenantId, groupRoleDetailsMedia);
                });
    }

    public CompletableFuture<GroupRolesList> getGroupsWithRoles(String tenantId, RoleSearchMedia roleSearchMedia,
                                                                Integer pageNumber, Integer pageSize,
                                                                FilterGroup filterGroup) {

        if (Objects.nonNull(filterGroup)) {
            // Invalid ids are rejected with InvalidSearchFilterException before any data access.
            validateUUIDfields(filterGroup);
        }

        GroupRolesList result = new GroupRolesList();
        // Sort order falls back to "asc" when null or empty; sortBy is passed through as given.
        String sortOrder = StringUtils.defaultIfEmpty(roleSearchMedia.getSortOrder(), "asc");
        // Callers use 1-based page numbers and the data service is 0-based, so page 1 requests
        // page 0; a null pageNumber fails when unboxed.
        Page<Group> groupsPage = groupDataService.getAllByFilterConditions(tenantId,
                filterGroup, roleSearchMedia.getSortBy(), sortOrder, pageNumber - 1, pageSize).join();

        if (CollectionUtils.isNotEmpty(groupsPage.getContent())) {
            // A single batch lookup covers every group id on the page instead of one role query
            // per group.
            Map<UUID, List<RoleAssignment>> groupsRolesMap =
                    roleAssignmentDataService.getGroupsRoles(tenantId,
                            groupsPage.getContent().stream()
                                    .map(Identifiable::getId).collect(Collectors.toList())).join();

            List<GroupRoleDetailsMedia> groupRoleDetailsMediaList = groupsPage.getContent().stream().map(group ->
                    toGroupRoleDetailsMedia(group, createRoleMediaList(groupsRolesMap.getOrDefault(group.getId(), new ArrayList<>())))
            ).collect(Collectors.toList());

            result.setTotalCount((int) groupsPage.getTotalElements());
            result.withPageNumber(pageNumber)
                    .withPageSize(pageSize)
                    .withTotalPages(groupsPage.getTotalPages())
                    .buildUris("/acs/groups/search")
                    .withItems(groupRoleDetailsMediaList);

        } else {
            result.setItems(Collections.emptyList());
        }

        // These setters run in both branches, so an empty page still reports total count, page
        // number, size, total pages and links. In the non-empty branch they overwrite the
        // request-based page number and size with the values from the returned page.
        result.setTotalCount((int) groupsPage.getTotalElements());
        result.setPageNumber(groupsPage.getNumber() + 1);
        result.setPageSize(groupsPage.getSize());
        result.setTotalPages(groupsPage.getTotalPages());
        result.buildUris("/acs/groups/search");

        return CompletableFuture.completedFuture(result);
    }

    /**
     * Checks the conditions in both the and list and the or list, treating a null list as empty.
     * It throws on the first value of an id-type key that UUID.fromString rejects. For example,
     * key "group_id" with value "abc" throws naming "group_id", while key "name" with "abc"
     * passes.
     */
    private static void validateUUIDfields(FilterGroup filterGroup) {
        Stream.of(Optional.ofNullable(filterGroup.getAnd()).orElse(Collections.emptyList()),
                        Optional.ofNullable(filterGroup.getOr()).orElse(Collections.emptyList()))
                .flatMap(Collection::stream)
                .forEach(condition -> {
                    if (ID_ATTRUBITE_NAMES.contains(condition.getKey())) {
                        condition.getValues().forEach(value -> {
                            try {
                                UUID.fromString(value);
                            } catch (IllegalArgumentException e) {
                                throw InvalidSearchFilterException.invalidSearchFilterKey(condition.getKey());
                            }
                        });
                    }
                });
    }

    /**
     * The group name fills both name and display name, and the stored account value is copied
     * rather than built as in the single-group path.
     */
    private GroupRoleDetailsMedia toGroupRoleDetailsMedia(Group group, List<SubjectRoleMedia> roles) {
        GroupRoleDetailsMedia groupRoleDetailsMedia = new GroupRoleDetailsMedia();

        groupRoleDetailsMedia.setGroupId(group.getId().toString());
        groupRoleDetailsMedia.setGroupName(group.getName());
        groupRoleDetailsMedia.setDisplayName(group.getName());
        groupRoleDetailsMedia.setDomain(group.getDomain());
        groupRoleDetailsMedia.setRoles(roles);
        groupRoleDetailsMedia.setAcct(group.getAcct());
        return groupRoleDetailsMedia;
    }

    public CompletableFuture<ScimUser.ScimUserGroup> getScimGroup(final String tenantId, final UUID groupId) {
        return scimOperations.getScimGroupInfo(tenantId, groupId, SCIM_GROUP_ATTRIBUTES);
    }

    public CompletableFuture<GroupRoleDetailsMedia> populateGroupRoles(final String tenantId,
                                                                       final GroupRoleDetailsMedia groupRoleDetailsMedia) {
        // Mutates and returns the media passed in. A group id that is not a UUID string makes
        // UUID.fromString throw before any future exists, and a null role list ends as an empty
        // roles list.
        return roleAssignmentDataService.getNotExpiredGroupRoles(tenantId, UUID.fromString(groupRoleDetailsMedia.getGroupId()))
                .thenApply(groupRoles -> {
                    if (groupRoles == null) {
                        groupRoles = new ArrayList<>();
                    }
                    final List<SubjectRoleMedia> roleMediaList = createRoleMediaList(groupRoles);
                    groupRoleDetailsMedia.setRoles(roleMediaList);

                    return groupRoleDetailsMedia;
                });
    }

    private List<SubjectRoleMedia> createRoleMediaList(List<RoleAssignment> groupRoles) {
        return groupRoles.stream()
                            .map(role -> {
                                final SubjectRoleMedia subjectRoleMedia = RoleUtil.mapToSubjectRoleMedia(role);
                                // Sets DIRECT as the only membership type on each mapped role.
                                subjectRoleMedia.setMembershipType(EnumSet.of(MembershipType.DIRECT));
                                return subjectRoleMedia;
                            })
                            .collect(Collectors.toList());
    }
}
