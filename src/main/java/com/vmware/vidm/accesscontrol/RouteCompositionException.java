/*
 * Unchecked exception that carries a message and, optionally, the underlying cause with its stack
 * trace.
 */
package com.vmware.vidm.accesscontrol;

public class RouteCompositionException extends RuntimeException {
  public RouteCompositionException(String message) {
    super(message);
  }

  public RouteCompositionException(String message, Throwable cause) {
    super(message, cause);
  }
}
