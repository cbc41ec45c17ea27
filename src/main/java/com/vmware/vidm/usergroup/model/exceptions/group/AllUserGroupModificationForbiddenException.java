/*
 * Signals that the all-users group cannot be modified, carrying the message key
 * group.all.users.not.modifiable through the parent's key-based message handling.
 */
package com.vmware.vidm.usergroup.model.exceptions.group;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AllUserGroupModificationForbiddenException extends FormattableRuntimeException {
  public static final String MSG_CANNOT_MODIFY_ALL_USERS_GROUP = "group.all.users.not.modifiable";

  public AllUserGroupModificationForbiddenException(String msgKey) {
    super(msgKey);
  }

  /**
   * Builds the exception with the fixed key, so callers need not pass the key themselves.
   */
  public static AllUserGroupModificationForbiddenException withAllUsersGroupUneditable() {
    return new AllUserGroupModificationForbiddenException(MSG_CANNOT_MODIFY_ALL_USERS_GROUP);
  }
}
