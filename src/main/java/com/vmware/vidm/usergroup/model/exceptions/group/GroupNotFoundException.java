/*
 * Reports a lookup of a group by UUID that found nothing, exposing the id under the groupId
 * parameter of the formatted message.
 */
package com.vmware.vidm.usergroup.model.exceptions.group;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class GroupNotFoundException extends FormattableRuntimeException {
  public static final String MSG_KEY_NOT_FOUND = "group.not.found";

  public static final String PARAM_ID = "groupId";

  private GroupNotFoundException(final String messageKey) {
    super(messageKey);
  }

  public static GroupNotFoundException withId(final UUID groupId) {
    final GroupNotFoundException exception = new GroupNotFoundException(MSG_KEY_NOT_FOUND);
    // The UUID object itself is passed as the parameter value, with no string conversion here.
    exception.addParameter(PARAM_ID, groupId);
    return exception;
  }
}
