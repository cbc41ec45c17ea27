package com.vmware.vidm.accesscontrol.validation;

import com.google.common.collect.Lists;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.exceptions.InvalidRoleException;
import com.vmware.vidm.accesscontrol.model.Role;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Checks on sub-role lists. VCF-typed roles are never allowed as sub roles.
 */
public final class RoleValidatorUtils {
    private RoleValidatorUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Utility method extractInvalidSubRoleTypes to return invalid sub roles from the list of subRoles
     * passed. SubRoles with role type as VCF are invalid as a sub role.
     *
     * @param subRoles list of sub roles to be filtered
     * @return list of invalid sub roles from the list of sub roles passed.
     */

    public static List<Role> extractInvalidSubRoleTypes(final List<Role> subRoles) {
        if (CollectionUtils.isEmpty(subRoles)) {
                // Returns a new list because validateSubRolesToAddAndRemove appends to the result.
                return Lists.newArrayList();
        }

        return subRoles.stream()
                .filter(role -> "VCF".equalsIgnoreCase(role.getRoleType()))
                .collect(Collectors.toList());
    }

    /**
     * Utility method validateSubRolesToAddAndRemove to validate the subRoles to add and remove scenario.
     * The sub roles to add and remove cannot contain VCF sub roles.
     * The sub roles to add cannot be present in subRolesToRemove List.
     *
     * @param subRolesToAdd    sub roles present in this list should be added to the role.
     * @param subRolesToRemove sub roles present in the list should be removed from the role.
     */
    public static void validateSubRolesToAddAndRemove(final List<Role> subRolesToAdd,
                                                      final List<Role> subRolesToRemove) {

        // There is nothing to check when both lists are null or empty.
        if (CollectionUtils.isEmpty(subRolesToAdd) &&
                CollectionUtils.isEmpty(subRolesToRemove)) {
            return;
        }

        // VCF-typed roles from both lists are reported together in one exception, before any
        // overlap check.
        List<Role> invalidSubRoleTypes = extractInvalidSubRoleTypes(subRolesToAdd);
        invalidSubRoleTypes.addAll(extractInvalidSubRoleTypes(subRolesToRemove));

        if (CollectionUtils.isNotEmpty(invalidSubRoleTypes)) {
            throw InvalidRoleException.forRoles(invalidSubRoleTypes);
        }

        // No overlap is possible when either list is null or empty.
        if (CollectionUtils.isEmpty(subRolesToAdd) || CollectionUtils.isEmpty(subRolesToRemove)) {
            return;
        }

        // Each role is copied into a RoleDb holding only its type and name, so the overlap check
        // compares those copies rather than the caller's objects.
        List<Role> rolesToAdd = subRolesToAdd.stream()
                .map(role -> new RoleDb()
                        .withRoleType(role.getRoleType())
                        .withRoleName(role.getRoleName())).collect(Collectors.toList());

        List<Role> rolesToRemove = subRolesToRemove.stream()
                .map(role -> new RoleDb()
                        .withRoleType(role.getRoleType())
                        .withRoleName(role.getRoleName())).collect(Collectors.toList());

        if (!Collections.disjoint(rolesToAdd, rolesToRemove)) {
            // Collecting into a set means each conflicting role name is reported once.
            Set<String> conflictingRoles = rolesToAdd.stream()
                    .filter(rolesToRemove::contains)
                    .map(Role::getRoleName)
                    .collect(Collectors.toSet());
            throw InvalidRoleException.subRoleCannotBeAddedAndRemovedSimultaneously(conflictingRoles);
        }
    }
}
