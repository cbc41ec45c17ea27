package com.vmware.vidm.accesscontrol.exceptions;

/**
 * Simple exception indicating RBAC functionality is disabled.
 */
public class RBACDisabledException extends RuntimeException {

  /**
   * Plain RuntimeException: the text travels as the ordinary message, with no formatting
   * parameters.
   */
  public RBACDisabledException(String  message) {
    super(message);
  }

}
