/*
 * Reports a group version mismatch, attaching the supplied version number as the version parameter
 * of key group.version.mismatch.
 */
package com.vmware.vidm.usergroup.model.exceptions.group;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class GroupVersionMismatchException extends FormattableRuntimeException {
  public static final String KEY_GROUP_VERSION_MISMATCH = "group.version.mismatch";

  public static final String PARAM_NAME_VERSION = "version";

  private GroupVersionMismatchException(final String messageKey) {
    super(messageKey);
  }

  public static GroupVersionMismatchException withVersion(final Long version) {
    final GroupVersionMismatchException exception = new GroupVersionMismatchException(KEY_GROUP_VERSION_MISMATCH);
    // The Long is passed as is, so a null version is handed straight to addParameter.
    exception.addParameter(PARAM_NAME_VERSION, version);

    return exception;
  }
}
