/*
 * Unchecked exception that always carries the key in MESSAGE_KEY and has no parameters or cause;
 * callers can compare against MESSAGE_KEY to recognize it.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Thrown when revoking an active key fails.
 */
public class ActiveKeyRevocationException extends FormattableRuntimeException {

  public static final String MESSAGE_KEY = "active.key.revoke.failed";

  public ActiveKeyRevocationException() {
    super(MESSAGE_KEY);
  }
}
