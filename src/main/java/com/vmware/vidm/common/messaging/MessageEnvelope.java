package com.vmware.vidm.common.messaging;

import java.io.Serializable;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

/**
 * An implementation must keep its fields serializable to be serialized as an envelope. Acknowledge
 * and reject report broker failures only through their returned futures.
 */
public interface MessageEnvelope extends Serializable {
   /**
    * Unique identifier of this message
    * <p>
    * For reliable message broker providers must be universally unique.
    */
   String getMessageId();

   /**
    * Signals that this envelope has been processed and delete.
    * <p>
    * Marks this message as processed and removes it from the broker.
    * <p>
    * This action is idempotent. Once marked as processed the broker will not re-offer it. Note that this is only
    * guaranteed at the provider level. Consumers should provide their own idempotency guarantees to mimic
    * "EFFECTIVELY ONCE" message delivery.
    */
   CompletableFuture<? extends MessageEnvelope> acknowledge();

   /**
    * Signals that this envelope, while valid, cannot be processed because of provider-level concerns that require the
    * broker redeliver the message.
    * <p>
    * The intent of this method is used to trigger flows in the broker provider. Such use cases include batch failures,
    * dead letter queue support, and retry handling. The exact mechanism of these flows are provider-specific.
    * <p>
    * Clients should use this sparingly and <strong>not</strong> for logical handling. For logical handling of bad data
    * you should use your own error-handling flow.
    */
   CompletableFuture<? extends MessageEnvelope> reject();

   /**
    * Proper message content representation.
    */
   Message getContent();

   /**
    * When the envelope was sent.
    */
   Instant getSentAt();
}
