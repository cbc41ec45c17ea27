package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown when one of the dependent service is not available.
 */
public class DependentServiceNotAvailableException extends FormattableRuntimeException {

  public static final String DEPENDENT_SERVICE_NOT_AVAILABLE = "dependent.service.not.available";

  /**
   * The same key is used for every unavailable service. Which service failed shows only through
   * the cause.
   */
  public DependentServiceNotAvailableException(final Throwable cause) {
    super(DEPENDENT_SERVICE_NOT_AVAILABLE, cause);
  }
}
