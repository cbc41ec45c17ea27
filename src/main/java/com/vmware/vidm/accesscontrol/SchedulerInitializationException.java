/*
 * Unchecked exception that carries a message and, optionally, the underlying cause, so callers
 * need not declare it.
 */
package com.vmware.vidm.accesscontrol;

public class SchedulerInitializationException extends RuntimeException {

      public SchedulerInitializationException(String message) {
        super(message);
      }

      public SchedulerInitializationException(String message, Throwable cause) {
        super(message, cause);
      }
}
