package com.vmware.vidm.accesscontrol.exceptions;

/**
 * Thrown when the time metrics aspect cannot be applied.
 *
 */
public class CannotApplyTimeMetricsAspectException extends RuntimeException {

  /**
   * A plain RuntimeException; the message is raw text, not an i18n key.
   */
  public CannotApplyTimeMetricsAspectException(String message) {
    super(message);
  }

}
