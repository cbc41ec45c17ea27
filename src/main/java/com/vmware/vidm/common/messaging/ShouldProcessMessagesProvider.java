package com.vmware.vidm.common.messaging;

/**
 * Same signature as MessagingProvider's default, so one implementation serves both.
 */
public interface ShouldProcessMessagesProvider {
   /**
    * Whether or not this provider should process messages.
    * <p>
    * Clients implement this as a means of including some functionality and/or enablement state outside of a service's
    * load.
    *
    * @return True if this provider should process incoming messages. False otherwise.
    */
   boolean shouldProcessMessages();
}
