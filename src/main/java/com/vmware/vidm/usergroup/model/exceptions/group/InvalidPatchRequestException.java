/*
 * Reports malformed patch requests for groups or users. Two factories attach the id of the group
 * or user being patched, while three others carry only a fixed key under the scim.error prefix: a
 * missing operation, a missing path and value, or an invalid format. The constructor is private,
 * so every instance comes from one of these five factories.
 */
package com.vmware.vidm.usergroup.model.exceptions.group;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidPatchRequestException extends FormattableRuntimeException {
  public static final String MSG_KEY_INVALID_PATCH_REQUEST_GROUP = "group.invalid.patch.request";
  public static final String PARAM_GROUP_ID = "groupId";
  public static final String MSG_KEY_INVALID_PATCH_REQUEST_USER = "user.invalid.patch.request";
  public static final String PARAM_USER_ID = "userId";
  public static final String MSG_KEY_PATCH_REQUEST_OPERATION_MISSING = "scim.error.patch.request.op.missing";
  public static final String MSG_KEY_PATCH_REQUEST_PATH_VALUE_MISSING =
    "scim.error.patch.request.path.and.value.missing";
  public static final String MSG_KEY_PATCH_REQUEST_INVALID_FORMAT = "scim.error.patch.request.invalid.format";

  private InvalidPatchRequestException(final String messageKey) {
    super(messageKey);
  }

  /**
   * The group id arrives here as a String, unlike the UUID taken by GroupNotFoundException.
   */
  public static InvalidPatchRequestException withInvalidPatchRequestForGroup(final String groupId) {
    final InvalidPatchRequestException exception = new InvalidPatchRequestException(MSG_KEY_INVALID_PATCH_REQUEST_GROUP);
    exception.addParameter(PARAM_GROUP_ID, groupId);

    return exception;
  }

  public static InvalidPatchRequestException withInvalidPatchRequestForUser(final String userId) {
    final InvalidPatchRequestException exception = new InvalidPatchRequestException(MSG_KEY_INVALID_PATCH_REQUEST_USER);
    exception.addParameter(PARAM_USER_ID, userId);

    return exception;
  }

  /**
   * The three parameterless factories build a new instance on each call, so each thrown exception
   * keeps its own stack trace.
   */
  public static InvalidPatchRequestException missingOperation() {
    return new InvalidPatchRequestException(MSG_KEY_PATCH_REQUEST_OPERATION_MISSING);
  }

  public static InvalidPatchRequestException missingPathAndValue() {
    return new InvalidPatchRequestException(MSG_KEY_PATCH_REQUEST_PATH_VALUE_MISSING);
  }

  public static InvalidPatchRequestException invalidFormat() {
    return new InvalidPatchRequestException(MSG_KEY_PATCH_REQUEST_INVALID_FORMAT);
  }

}
