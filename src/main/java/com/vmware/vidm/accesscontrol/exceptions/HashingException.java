/*
 * Plain unchecked exception holding only a message, with no key or cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class HashingException extends RuntimeException {

  public HashingException(final String message) {
    super(message);
  }
}
