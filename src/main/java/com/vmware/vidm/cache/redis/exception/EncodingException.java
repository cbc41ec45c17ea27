/*
 * Unchecked exception that carries a message together with the underlying cause.
 */
package com.vmware.vidm.cache.redis.exception;

public class EncodingException extends RuntimeException {
  public EncodingException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
