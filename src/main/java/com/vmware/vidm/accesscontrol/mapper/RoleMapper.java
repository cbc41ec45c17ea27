package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RoleService;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.role.RoleMedia;
import com.vmware.vidm.accesscontrol.role.RoleReplaceMedia;
import com.vmware.vidm.accesscontrol.role.RoleUpdateMedia;
import com.vmware.vidm.accesscontrol.role.SubRoleMedia;
import com.vmware.vidm.accesscontrol.role.SubRoleRemovalMedia;

import java.util.List;
import java.util.Set;

import org.mapstruct.DecoratedWith;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;

/**
 * RETURN_NULL maps a null source to null. ALWAYS null-checks each source property before setting
 * it, so null values keep the target's existing values.
 */
@Mapper(
        uses = RoleService.class,
        nullValueMappingStrategy = NullValueMappingStrategy.RETURN_NULL,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS
)
@DecoratedWith(value = RoleDecorator.class)
public interface RoleMapper {

    /**
     * Converts {@link Role} to {@link RoleMedia}.
     *
     * @param role {@link Role} instance
     * @return {@link RoleMedia} instance
     */
    @Mappings({
            // roleName maps to name and roleEnabled maps to active. toRole inherits the inverse of
            // this, but restates roleEnabled from active explicitly, and the other toRole
            // overloads state it on their own.
            @Mapping(target = "name", source = "roleName"),
            @Mapping(target = "active", source = "roleEnabled")
    })
    RoleMedia toRoleMedia(final Role role);

    /**
     * Converts {@link RoleMedia} to {@link  Role}.
     *
     * @param roleMedia {@link RoleMedia} instance
     * @return {@link Role} instance
     */
    @InheritInverseConfiguration(name = "toRoleMedia")
    @Mapping(target = "roleEnabled", source = "active")
    Role toRole(final RoleMedia roleMedia);

    /**
     * Converts {@link RoleReplaceMedia} to {@link Role}.
     *
     * @param roleReplaceMedia {@link RoleReplaceMedia} instance
     * @return {@link Role} instance
     */
    @Mapping(target = "roleEnabled", source = "active")
    Role toRole(final RoleReplaceMedia roleReplaceMedia);

    /**
     * Converts {@link RoleUpdateMedia} to {@link Role}.
     *
     * @param roleUpdateMedia {@link RoleUpdateMedia} instance
     * @return {@link Role} instance
     */
    @Mapping(target = "roleEnabled", source = "active")
    Role toRole(final RoleUpdateMedia roleUpdateMedia);

    /**
     * Converts {@link List< Role >} to its corresponding {@link List<RoleMedia>}
     *
     * @param rolesList {@link List< Role >} to convert
     * @return {@link List<RoleMedia>}
     */
    List<RoleMedia> toMediaList(final List<Role> rolesList);

    /**
     * Converts {@link List< RoleMedia >} to its corresponding {@link List<Role>}
     *
     * @param roleMediaList {@link List< RoleMedia >} to convert
     * @return {@link List<Role>}
     */
    List<Role> toRoleList(final List<RoleMedia> roleMediaList);

    /**
     * Converts Sub-roles {@link Set< SubRoleMedia >} to {@link List<Role>}.
     *
     * @param roles {@link Set< SubRoleMedia >} to convert
     * @return {@link List<Role>}
     */
    List<Role> toSubRoleList(final Set<SubRoleMedia> roles);

    /**
     * Converts Sub-roles {@link Set< SubRoleRemovalMedia >} to {@link List<Role>}.
     *
     * @param roles {@link Set< SubRoleRemovalMedia >} to convert
     * @return {@link List<Role>}
     */
    List<Role> toSubRoleRemovalList(final Set<SubRoleRemovalMedia> roles);
}
