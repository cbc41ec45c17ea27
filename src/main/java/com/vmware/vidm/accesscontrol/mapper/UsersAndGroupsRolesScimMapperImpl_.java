/*
 * Plain mapper bean, registered under the "delegate" qualifier that the decorator injects, which
 * copies only the user name and active flag for users and the id, name and domain for groups. Null
 * input gives null output in both methods, and the decorator relies on it returning a fresh object
 * otherwise.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.group.GroupRoleDetailsMedia;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.user.UserRoleDetailsMedia;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class UsersAndGroupsRolesScimMapperImpl_ implements UsersAndGroupsRolesScimMapper {

  @Override
  public UserRoleDetailsMedia toUserRoleDetailsMedia(ScimUser scimUser) {
    if(scimUser == null) return null;

    // The decorator fills email, names, id, account and domain on top of this object.
    UserRoleDetailsMedia userRoleDetailsMedia = new UserRoleDetailsMedia();
    userRoleDetailsMedia.setUserName(scimUser.getUserName());
    userRoleDetailsMedia.setActive(scimUser.isActive());

    return userRoleDetailsMedia;
  }

  @Override
  public GroupRoleDetailsMedia toGroupRoleDetailsMedia(ScimUser.ScimUserGroup scimGroup) {
    if(scimGroup == null) return null;

    GroupRoleDetailsMedia groupRoleDetailsMedia = new GroupRoleDetailsMedia();
    groupRoleDetailsMedia.setGroupId(scimGroup.getGroupId());
    groupRoleDetailsMedia.setGroupName(scimGroup.getGroupName());
    // The display name takes the group name as well, since the group carries no separate display
    // value.
    groupRoleDetailsMedia.setDisplayName(scimGroup.getGroupName());
    groupRoleDetailsMedia.setDomain(scimGroup.getDomain());

    return groupRoleDetailsMedia;
  }
}
