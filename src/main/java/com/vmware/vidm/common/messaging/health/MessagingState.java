/*
 * Lists the possible messaging connection states, each paired with a fixed readable label that
 * getMessage returns.
 */
package com.vmware.vidm.common.messaging.health;

/**
 * Possible Messaging States
 *
 */
public enum MessagingState {
   UNKNOWN("Unknown"),
   CONNECTED("Connected"),
   NOT_CONNECTED("Not connected"),
   BLOCKED("Blocked"),
   NOT_INITIALIZED("Not initialized");

   /**
    * Set once per constant and never changed.
    */
   private final String message;

   MessagingState(final String message) {
      this.message = message;
   }

   public String getMessage() {
      return message;
   }
}
