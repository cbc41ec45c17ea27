/*
 * Wraps the underlying failure as an unchecked exception with the fixed key
 * "error.accessPolicy.notFound", keeping it as the cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AccessPolicyNotFoundException extends FormattableRuntimeException {

  public AccessPolicyNotFoundException(final Throwable throwable) {
    super("error.accessPolicy.notFound", throwable);
  }
}
