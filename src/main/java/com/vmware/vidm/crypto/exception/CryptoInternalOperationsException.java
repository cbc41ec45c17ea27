/*
 * Plain unchecked exception that wraps a lower-level cause with a free-text message instead of a
 * message key.
 */
package com.vmware.vidm.crypto.exception;

public class CryptoInternalOperationsException extends RuntimeException {

  public CryptoInternalOperationsException(String message,
                                           Throwable cause) {
    super(message, cause);
  }
}
