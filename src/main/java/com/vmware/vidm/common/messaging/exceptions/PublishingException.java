package com.vmware.vidm.common.messaging.exceptions;

/**
 * Thrown if the publishing of a message failed.
 * 
 */
public class PublishingException extends MessagingException {
   private static final long serialVersionUID = 1L;

   public PublishingException(String topicName, Throwable cause) {
      // A null topic name is concatenated as the text "null".
      super("Failed to publish message to " + topicName, cause);
   }
}
