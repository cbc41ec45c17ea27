package com.vmware.vidm.common.messaging;

import com.vmware.vidm.common.async.CompletableFutures;

import java.util.List;
import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface MessageListener {
   /**
    * Interested clients implement this method to handle messages for a destination.
    * @param messageEnvelope The metadata for the received message.
    * @return Async message processing
    */
   CompletableFuture<Void> onMessage(final MessageEnvelope messageEnvelope);

   /**
    * Completes at once without touching any envelope. A listener returning true from supportsBatch
    * needs to override this.
    */
   default CompletableFuture<Void> onMessages(final List<MessageEnvelope> messageEnvelopes) {
      return CompletableFutures.COMPLETED_VOID_FUTURE;
   }

   /**
    * Should the message provider auto-acknowledge each message following successful invocation of onMessage of
    * CompletableFuture.
    * <p>
    * If this returns false clients are responsible for calling {@link MessageEnvelope#acknowledge()} at the proper
    * time. Failure to do so will result in messages not being properly acknowledged.
    *
    * @return the desired auto-acknowledge state for this listener
    */
   default boolean isAutoAcknowledge() {
      return true;
   }

   /**
    * False by default, so only the single-message onMessage path applies unless overridden.
    */
   default boolean supportsBatch() {
      return false;
   }
}
