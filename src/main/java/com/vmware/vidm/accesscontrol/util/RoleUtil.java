/*
 * Converts role model objects into the media shapes returned to callers. mapToSubjectRoleMedia
 * copies a role assignment's role name, display name, expiry and resource ids, then calls
 * toSubRoleMedia to group the role's sub-roles by type. Both methods are static and keep no state,
 * so they can be called in any order.
 */
package com.vmware.vidm.accesscontrol.util;

import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.role.SubRoleMedia;
import com.vmware.vidm.accesscontrol.role.SubRoleNameInfo;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public final class RoleUtil {

    public static final String INTERNAL_ROLE_TYPE = "VCF";

    private RoleUtil() {
    }

    /**
     * Builds one SubRoleMedia per distinct sub-role type, each holding the name and display name
     * of the sub-roles of that type. A role whose sub-role list is null or empty yields an empty
     * set, never null.
     */
    public static Set<SubRoleMedia> toSubRoleMedia(final Role role) {
        Set<SubRoleMedia> subRoleMediaSet = new HashSet<>();
        if (CollectionUtils.isNotEmpty(role.getSubRoleList())) {
            Map<String, Set<SubRoleNameInfo>> groupedRolesByType = new HashMap<>();

            role.getSubRoleList().forEach(subRoleEntity -> {
                SubRoleNameInfo subRoleNameInfo = new SubRoleNameInfo()
                        .withName(subRoleEntity.getRoleName())
                        .withDisplayName(subRoleEntity.getDisplayName());
                // The first sub-role of a type creates that type's set and later ones add to it. A
                // null type is a valid HashMap key, so such sub-roles form their own group.
                if (groupedRolesByType.get(subRoleEntity.getRoleType()) != null) {
                    groupedRolesByType.get(subRoleEntity.getRoleType()).add(subRoleNameInfo);
                } else {
                    groupedRolesByType.put(subRoleEntity.getRoleType(), Sets.newHashSet(subRoleNameInfo));
                }
            });

            // HashMap iteration order is unspecified, so the order in which media are added is not
            // stable between runs.
            groupedRolesByType.forEach((type, names) -> subRoleMediaSet.add(
                    new SubRoleMedia()
                            .withNames(names)
                            .withType(type)));
        }
        return subRoleMediaSet;
    }

    public static SubjectRoleMedia mapToSubjectRoleMedia(final RoleAssignment roleAssignment) {
        final Role role = roleAssignment.getRole();
        final SubjectRoleMedia subjectRoleMedia = new SubjectRoleMedia();
        subjectRoleMedia.setName(role.getRoleName());
        subjectRoleMedia.setDisplayName(role.getDisplayName());
        // A missing expiry becomes 0L; otherwise the expiry is converted to UTC seconds by
        // DateTimeUtil.
        subjectRoleMedia.setExpiresAt(
                roleAssignment.getExpiresAt() != null
                        ? DateTimeUtil.getUTCTimeInSeconds(roleAssignment.getExpiresAt()) : 0L);
        // Only elements that are ResourceGroup instances contribute a resource id, and others are
        // dropped. When the list is null or empty, setResources is never called and the field
        // keeps its default.
        if (CollectionUtils.isNotEmpty(roleAssignment.getResourceGroups())) {
            subjectRoleMedia.setResources(roleAssignment.getResourceGroups()
                                                  .stream().filter(ResourceGroup.class::isInstance)
                                                  .map(ResourceGroup.class::cast).map(ResourceGroup::getResourceId)
                                                  .collect(Collectors.toList()));
        }
        // Copies the set into a list whose order follows HashSet iteration, so it is not stable.
        subjectRoleMedia.setSubRoles(new ArrayList<>(toSubRoleMedia(role)));
        return subjectRoleMedia;

    }
}
