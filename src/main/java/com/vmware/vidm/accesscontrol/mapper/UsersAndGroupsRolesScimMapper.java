/*
 * Declares mappings from a SCIM user and from one of its groups to role-detail media, with
 * UsersAndGroupsRolesScimMapperDecorator as the decorator. Both mappings ignore the self URI,
 * roles and links, so those fields are not filled by the mapping itself.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.group.GroupRoleDetailsMedia;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.user.UserRoleDetailsMedia;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
@DecoratedWith(UsersAndGroupsRolesScimMapperDecorator.class)
public interface UsersAndGroupsRolesScimMapper {
    @Mappings({
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "roles", ignore = true),
            @Mapping(target = "links", ignore = true)})
    UserRoleDetailsMedia toUserRoleDetailsMedia(ScimUser user);

    /**
     * The group's name fills both groupName and displayName, so the two always match after
     * mapping. The id and domain copy across under the same names.
     */
    @Mappings({
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "roles", ignore = true),
            @Mapping(target = "links", ignore = true),
            @Mapping(target = "groupId", source = "groupId"),
            @Mapping(target = "groupName", source = "groupName"),
            @Mapping(target = "displayName", source = "groupName"),
            @Mapping(target = "domain", source = "domain") })
    GroupRoleDetailsMedia toGroupRoleDetailsMedia(ScimUser.ScimUserGroup group);
}
