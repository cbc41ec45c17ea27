/*
 * Reports a group membership change that names a user who could not be found, attaching the user
 * id as the userId parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.group;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class GroupMembershipException extends FormattableRuntimeException {

  public static final String PARAM_USER_ID = "userId";

  public static final String MSG_KEY_USER_NOT_FOUND = "group.membership.user.not.found";

  /**
   * Private, so within this class the factory is the only way to create one and the id parameter
   * is always set.
   */
  private GroupMembershipException(String msgKey) {
    super(msgKey);
  }

  public static GroupMembershipException withUserIdNotFound(String userId) {
    GroupMembershipException exception = new GroupMembershipException(MSG_KEY_USER_NOT_FOUND);
    exception.addParameter(PARAM_USER_ID, userId);
    return exception;
  }
}
