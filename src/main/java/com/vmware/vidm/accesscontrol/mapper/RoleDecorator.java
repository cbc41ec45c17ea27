package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RoleService;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.role.RoleMedia;
import com.vmware.vidm.accesscontrol.role.RoleReplaceMedia;
import com.vmware.vidm.accesscontrol.role.SubRoleMedia;
import com.vmware.vidm.accesscontrol.role.SubRoleNameInfo;
import com.vmware.vidm.accesscontrol.role.SubRoleRemovalMedia;
import com.vmware.vidm.accesscontrol.util.RoleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Adds sub-role handling the field mapping cannot express. Each type's list of names is expanded
 * into one Role per name, and mapped back through RoleUtil.
 */
public abstract class RoleDecorator implements RoleMapper {

    @Autowired
    @Qualifier("delegate")
    private RoleMapper delegate;

    @Autowired
    private RoleService roleService;

    /**
     * {@inheritDoc}
     */
    @Override
    public RoleMedia toRoleMedia(final Role role) {
        if (role == null) {
            return null;
        }
        // The delegate fills the plain fields. Sub-roles are then set from the model through
        // RoleUtil.
        RoleMedia roleMedia = delegate.toRoleMedia(role);
        roleMedia.setSubRoles(RoleUtil.toSubRoleMedia(role));
        return roleMedia;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Role toRole(final RoleMedia roleMedia) {
        if (roleMedia == null) {
            return null;
        }
        Role role = delegate.toRole(roleMedia);
        // Sub-roles are set only when present, so a null or empty set leaves whatever the delegate
        // produced.
        if (CollectionUtils.isNotEmpty(roleMedia.getSubRoles())) {
            role.setSubRoleList(toFlattenedSubRoles(roleMedia.getSubRoles()));
        }
        return role;
    }

    /**
     * Converts {@link RoleReplaceMedia} to {@link Role}.
     *
     * @param roleReplaceMedia {@link RoleReplaceMedia} instance
     * @return {@link Role} instance
     */
    @Override
    public Role toRole(RoleReplaceMedia roleReplaceMedia) {
        if (roleReplaceMedia == null) {
            return null;
        }

        Role role = delegate.toRole(roleReplaceMedia);

        if (CollectionUtils.isNotEmpty(roleReplaceMedia.getSubRoles())) {
            role.setSubRoleList(toFlattenedSubRoles(roleReplaceMedia.getSubRoles()));
        }

        return role;
    }

    /**
     * Converts {@link List< Role >} to its corresponding {@link List<RoleMedia>}
     *
     * @param rolesList {@link List< Role >} to convert
     * @return {@link List<RoleMedia>}
     */
    @Override
    public List<RoleMedia> toMediaList(final List<Role> rolesList) {
        // Unlike the single-item methods, the list methods return an empty list for null or empty
        // input, never null.
        if (CollectionUtils.isEmpty(rolesList)) {
            return new ArrayList<>();
        }
        // Uses this::toRoleMedia rather than the delegate's list method, so every element gets the
        // sub-role step.
        return rolesList.stream().map(this::toRoleMedia).collect(Collectors.toList());
    }

    /**
     * Converts Sub-roles {@link Set< SubRoleMedia >} to {@link List<Role>}.
     *
     * @param roles {@link Set< SubRoleMedia >} to convert
     * @return {@link List <Role>}
     */
    @Override
    public List<Role> toSubRoleList(final Set<SubRoleMedia> roles) {
        if (CollectionUtils.isEmpty(roles)) {
            return new ArrayList<>();
        }
        return toFlattenedSubRoles(roles);
    }

    /**
     * Converts Sub-roles {@link Set< SubRoleRemovalMedia >} to {@link List<Role>}.
     *
     * @param roles {@link Set< SubRoleRemovalMedia >} to convert
     * @return {@link List<Role>}
     */
    @Override
    public List<Role> toSubRoleRemovalList(final Set<SubRoleRemovalMedia> roles) {
        if (CollectionUtils.isEmpty(roles)) {
            return new ArrayList<>();
        }
        return toFlattenedSubRoleRemovalList(roles);
    }

    /**
     * Converts {@link List< RoleMedia >} to its corresponding {@link List<Role>}
     *
     * @param roleMediaList {@link List< RoleMedia >} to convert
     * @return {@link List<Role>}
     */
    @Override
    public List<Role> toRoleList(final List<RoleMedia> roleMediaList) {
        if (CollectionUtils.isEmpty(roleMediaList)) {
            return new ArrayList<>();
        }
        // toRole is overloaded; the method reference resolves to the RoleMedia version, which
        // applies the sub-role step to each element.
        return roleMediaList.stream().map(this::toRole).collect(Collectors.toList());
    }

    /**
     * Flattens out sub roles. That is, the list of names for each type is flattened out
     * into individual roles, one for each name.
     *
     * @param subRoles A list of roles that may contain multiple names for each type.
     * @return List of roles where each role contains the role type and role name.
     */
    private List<Role> toFlattenedSubRoles(final Set<SubRoleMedia> subRoles) {
        List<Role> flattenedSubRoles = new ArrayList<>();
        // Example: (A: n1, n2) and (B: n3) give three roles: (A, n1), (A, n2), (B, n3). The order
        // follows set iteration, and getNames must be non-null.
        subRoles.forEach(
            subRole -> {
                String type = subRole.getType();
                // For each name create an individual role with a role type and role name.
                for (SubRoleNameInfo subRoleNameInfo : subRole.getNames()) {
                    flattenedSubRoles.add(
                            roleService.aRole()
                                    .withDisplayName(subRoleNameInfo.getDisplayName())
                                    .withRoleType(type)
                                    .withRoleName(subRoleNameInfo.getName())
                    );
                }
            }
        );
        return flattenedSubRoles;
    }

    /**
     * Similar to 'toFlattenedSubRoles', but not populating the display name.
     * Used by the "remove subrole" flow, which doesn't validate or own the display name.
     *
     * @param subRoles A list of roles that may contain multiple names for each type.
     * @return List of roles where each role contains the role type and role name.
     */
    private List<Role> toFlattenedSubRoleRemovalList(final Set<SubRoleRemovalMedia> subRoles) {
        // Same expansion as above, but the roles carry only a type and a name.
        List<Role> flattenedSubRoles = new ArrayList<>();
        subRoles.forEach(
            subRole -> {
                String type = subRole.getType();
                // For each name create an individual role with a role type and role name.
                for (String name : subRole.getNames()) {
                    flattenedSubRoles.add(
                        roleService.aRole()
                            .withRoleType(type)
                            .withRoleName(name)
                    );
                }
            }
        );
        return flattenedSubRoles;
    }
}
