/*
 * Wraps any cause as an unchecked exception under the single key INVALID_REQUEST, keeping the
 * cause attached.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class BadRequestException extends FormattableRuntimeException {

  public static final String INVALID_REQUEST = "invalid.request";

  public BadRequestException(final Throwable cause) {
    super(INVALID_REQUEST, cause);
  }
}
