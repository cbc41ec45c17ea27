/*
 * Unchecked exception for a failed mapping step. It carries a message key and, when built through
 * withAttribute, the name of the attribute that could not be mapped, stored as a formatting
 * parameter under PARAM_ID.
 */
package com.vmware.vidm.usergroup.mapper.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class FailedMappingException extends FormattableRuntimeException {

  public static final String MSG_KEY_FAILED_USER_ATTRIBUTE = "user.mapper.failed.attribute";
  public static final String MSG_KEY_FAILED_GROUP_ATTRIBUTE = "user.mapper.failed.attribute";
  public static final String UNEXPECTED_DOMAIN_NUMBER = "Unexpected number of domains";

  public static final String PARAM_ID = "attributeName";

  public FailedMappingException(String messageKeyResourceType) {
    super(messageKeyResourceType);
  }

  /**
   * Builds the exception from the message key, then attaches the attribute name. The cast assumes
   * addParameter hands back this same FailedMappingException instance.
   */
  public static FailedMappingException withAttribute(String messageKeyResourceType, String attributeName) {
    return (FailedMappingException) new FailedMappingException(messageKeyResourceType).addParameter(PARAM_ID, attributeName);
  }
}
