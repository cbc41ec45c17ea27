/*
 * Reports a failed topic creation, naming the topic in the message and keeping the underlying
 * exception as its cause.
 */
package com.vmware.vidm.common.messaging.exceptions;

/**
 * Thrown if the creation of topic failed.
 * 
 */
public class CreateTopicFailedException extends MessagingException {
   private static final long serialVersionUID = 1L;

   public CreateTopicFailedException(String topicName, Throwable exception) {
      super(String.format("Failed to create Topic: %s", topicName), exception);
   }
}
