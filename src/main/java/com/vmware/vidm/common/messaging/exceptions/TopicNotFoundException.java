package com.vmware.vidm.common.messaging.exceptions;

/**
 * Thrown if the topic was not found in broker.
 * 
 */
public class TopicNotFoundException extends MessagingException {
   private static final long serialVersionUID = 1L;

   /**
    * No cause is attached; only the topic name reaches the message.
    */
   public TopicNotFoundException(String topicName) {
      super(String.format("Topic %s does not exist", topicName));
   }
}
