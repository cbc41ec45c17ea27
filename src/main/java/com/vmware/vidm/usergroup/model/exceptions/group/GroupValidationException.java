/*
 * Collects group validation failures as separate formattable entries on one exception, each
 * identified by one of the listed message keys. Callers create an instance with the implicit
 * constructor and chain with-methods. Each call adds one entry through withFormatable and returns
 * the result typed as GroupValidationException, so several problems can be reported together.
 */
package com.vmware.vidm.usergroup.model.exceptions.group;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class GroupValidationException extends MultiFormattableRuntimeException {
  public static final String KEY_INVALID_NAME = "group.invalid.name";
  public static final String KEY_INVALID_DOMAIN = "group.invalid.domain";
  public static final String KEY_GROUP_ID_MISMATCH = "group.id.mismatch";
  public static final String KEY_GROUP_INVALID_MEMBER_DISPLAY = "group.member.display.name.invalid";
  public static final String KEY_GROUP_DESCRIPTION_INVALID = "group.invalid.description";
  public static final String KEY_GROUP_INVALID_MEMBER_VALUE = "group.member.value.invalid";
  public static final String KEY_GROUP_DISTINGUISHED_NAME_INVALID = "group.distinguished.name.invalid";
  public static final String KEY_GROUP_INVALID_MEMBER_REF = "group.member.ref.invalid";
  public static final String KEY_GROUP_DIRECTORY_UUID_INVALID = "group.directory.uuid.invalid";
  public static final String KEY_GROUP_MEMBER_UUID_INVALID = "group.member.uuid.invalid";

  public static final String PARAM_MEMBER_ID = "memberId";

  /**
   * Adds a group id mismatch entry that carries no parameters.
   */
  public GroupValidationException withGroupIdMismatch() {
    return (GroupValidationException) withFormatable(new FormattableImpl(KEY_GROUP_ID_MISMATCH));
  }

  /**
   * The entry uses the member UUID key and stores the rejected text under memberId; passing "abc"
   * gives key group.member.uuid.invalid with memberId set to abc.
   */
  public GroupValidationException withGroupUuidInvalidValue(String val) {
    return (GroupValidationException) withFormatable(
      new FormattableImpl(KEY_GROUP_MEMBER_UUID_INVALID).addParameter(PARAM_MEMBER_ID, val));
  }
}
