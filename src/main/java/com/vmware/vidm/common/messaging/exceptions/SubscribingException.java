/*
 * Reports a failed subscription of a queue to a topic, keeping the original failure as the cause.
 */
package com.vmware.vidm.common.messaging.exceptions;

/**
 * Thrown if the subscription failed.
 */
public class SubscribingException extends MessagingException {
   private static final long serialVersionUID = 1L;

   public SubscribingException(final String topicName,
                               final String queueId,
                               Throwable cause) {
      // The queue id comes first, e.g. "Failed to subscribe q1 to t1".
      super(String.format("Failed to subscribe %s to %s", queueId, topicName), cause);
   }
}
