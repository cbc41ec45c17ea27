/*
 * Reports that a group clashes with an existing one, either by name within a domain or by external
 * id. Each with-method builds a Formattable holding one message key and its parameters, then
 * attaches it through withFormatable. The class declares no constructor, so it is built with the
 * implicit no-argument constructor, and several conflicts can be gathered by chaining calls on one
 * instance.
 */
package com.vmware.vidm.usergroup.model.exceptions.group;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class GroupAlreadyExistsException extends MultiFormattableRuntimeException {
  public static final String MSG_NOT_FOUND_WITH_NAME = "group.already.exists.with.name";
  public static final String MSG_NOT_FOUND_WITH_EXTERNAL_ID = "group.already.exists.with.externalId";

  public static final String PARAM_ID = "groupId";
  public static final String PARAM_GROUP_NAME = "groupName";
  public static final String PARAM_EXTERNAL_ID = "groupExternalId";
  private static final String PARAM_GROUP_DOMAIN = "groupDomain";



  public GroupAlreadyExistsException withName(String groupName, String domain) {
    Formattable formattable =
      new FormattableImpl(MSG_NOT_FOUND_WITH_NAME).addParameter(PARAM_GROUP_NAME, groupName)
        .addParameter(PARAM_GROUP_DOMAIN, domain);
    // The cast keeps the concrete type, so further with-calls can be chained without the caller
    // casting.
    return (GroupAlreadyExistsException) withFormatable(formattable);
  }

  public GroupAlreadyExistsException withExternalId(String externalId) {
    Formattable formattable =
      new FormattableImpl(MSG_NOT_FOUND_WITH_EXTERNAL_ID).addParameter(PARAM_EXTERNAL_ID, externalId);
    return (GroupAlreadyExistsException) withFormatable(formattable);
  }
}
