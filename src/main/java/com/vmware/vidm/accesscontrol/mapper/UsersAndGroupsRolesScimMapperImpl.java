/*
 * Concrete mapper bean that takes user mapping from the decorator and passes group mapping
 * unchanged to the delegate; being primary, it is what unqualified injections of the mapper
 * interface receive.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.group.GroupRoleDetailsMedia;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class UsersAndGroupsRolesScimMapperImpl extends UsersAndGroupsRolesScimMapperDecorator {

  /**
   * Needs its own copy of the delegate because the parent's field is private; both resolve to the
   * same "delegate" bean.
   */
  @Qualifier("delegate")
  @Autowired
  private UsersAndGroupsRolesScimMapper delegate;

  @Override
  public GroupRoleDetailsMedia toGroupRoleDetailsMedia(ScimUser.ScimUserGroup scimGroup) {
    return this.delegate.toGroupRoleDetailsMedia(scimGroup);
  }
}
