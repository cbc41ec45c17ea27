package com.vmware.vidm.common.messaging.exceptions;

/**
 * Base of the messaging failures (publishing, subscribing, topics, message (de)serialization). Unchecked.
 */
public class MessagingException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public MessagingException(String message) {
      super(message);
   }

   public MessagingException(String message, Throwable cause) {
      super(message, cause);
   }
}
