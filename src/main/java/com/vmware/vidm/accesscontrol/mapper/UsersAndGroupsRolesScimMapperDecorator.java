/*
 * Builds a user role record by letting an injected delegate mapper do the basic copy first and
 * then setting further fields on its result. These are the first email, the id as text, the given
 * and family names with a joined full name, an account identifier built from user name and domain,
 * the domain and the active flag. The delegate runs before these setters, so any of these fields
 * it also sets is overwritten here. Group mapping is left abstract for a subclass.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.user.UserRoleDetailsMedia;
import com.vmware.vidm.accesscontrol.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class UsersAndGroupsRolesScimMapperDecorator implements UsersAndGroupsRolesScimMapper {

  /**
   * Resolved to the bean qualified "delegate", which keeps this field pointing at the plain mapper
   * rather than at the primary decorated bean.
   */
  @Qualifier("delegate")
  @Autowired
  private UsersAndGroupsRolesScimMapper delegate;

  @Override
  public UserRoleDetailsMedia toUserRoleDetailsMedia(ScimUser scimUser) {
    if(scimUser == null) return null;

    // Setters below are called on this result without a null check, so the delegate must return an
    // object for any non-null user.
    UserRoleDetailsMedia userRoleDetailsMedia = this.delegate.toUserRoleDetailsMedia(scimUser);

    if(scimUser.getEmails() != null && !scimUser.getEmails().isEmpty()) {
      // Only the first email in the list is kept; the others are dropped.
      userRoleDetailsMedia.setEmail(scimUser.getEmails().get(0).getEmail());
    }

    if(scimUser.getId() != null) {
      userRoleDetailsMedia.setUserId(scimUser.getId().toString());
    }

    if(scimUser.getDisplayName() != null) {
      String firstName = scimUser.getDisplayName().getGivenName();
      String lastName = scimUser.getDisplayName().getFamilyName();

      // Names are copied even when null or empty; only the joined name below filters them.
      userRoleDetailsMedia.setFirstName(firstName);
      userRoleDetailsMedia.setLastName(lastName);

      // Joins the non-empty parts with one space: "Ann" and "Lee" give "Ann Lee", only "Lee" gives
      // "Lee", and both empty give "" rather than null.
      StringBuilder fullNameBuilder = new StringBuilder();
      if(StringUtils.isNotEmpty(firstName)) {
        fullNameBuilder.append(firstName);
      }
      if(StringUtils.isNotEmpty(lastName)) {
        if(!fullNameBuilder.isEmpty()) {
          fullNameBuilder.append(" ");
        }

        fullNameBuilder.append(lastName);
      }

      userRoleDetailsMedia.setName(fullNameBuilder.toString());
    }

    // Without workspace extensions an empty string is passed as the domain, while the domain field
    // itself is then left untouched.
    userRoleDetailsMedia.setAcct(Utils.buildAccountIdentifier(scimUser.getUserName(),
            scimUser.getWorkspaceExtensions() != null? scimUser.getWorkspaceExtensions().getDomain():""));

    if(scimUser.getWorkspaceExtensions() != null) {
      userRoleDetailsMedia.setDomain(scimUser.getWorkspaceExtensions().getDomain());
    }

    // Set again after the delegate so the value from the user is final.
    userRoleDetailsMedia.setActive(scimUser.isActive());

    return userRoleDetailsMedia;
  }
}
