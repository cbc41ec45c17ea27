package com.vmware.vidm.common.messaging;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.messaging.health.ProviderHealthStatus;
import com.vmware.vidm.common.messaging.health.PublisherHealthStatus;
import com.vmware.vidm.common.messaging.health.SubscriberHealthStatus;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Contract for publishing and subscribing at the service level.
 * <p>
 * Because publish/subscribe are mirror responsibilities of a service, a single provider is desired.
 */
public interface MessagingProvider {
   /**
    * Initializes this provider for use.
    *
    * @return A async provider initialization operation
    */
   CompletableFuture<MessagingProvider> init();

   /**
    * Destroys this provider and any related threads.
    * <p>
    * Clients should call this on shutdown to gracefully stop this provider.
    *
    * @return A async provider destroy operation
    */
   CompletableFuture<Void> destroy();

   /**
    * Verifies the connection to the underlying messaging system.
    */
   @Nonnull
   CompletableFuture<ProviderHealthStatus> checkHealth();

   /**
    * Verifies the connections to the underlying messaging system for all producers
    */
   @Nonnull
   CompletableFuture<Map<String, PublisherHealthStatus>> checkProducerHealth();

   /**
    * Verifies the connections to the underlying messaging system for producer by ID
    */
   @Nonnull
   CompletableFuture<PublisherHealthStatus> checkProducerHealth(@Nonnull final String producerId);

   /**
    * Verifies the connections to the underlying messaging system for all subscribers
    */
   @Nonnull
   CompletableFuture<Map<String, SubscriberHealthStatus>> checkSubscriberHealth();

   /**
    * Verifies the connections to the underlying messaging system for subscriber by ID
    */
   @Nonnull
   CompletableFuture<SubscriberHealthStatus> checkSubscriberHealth(@Nonnull final String subscriberId);

   /**
    * Requests notification of {@link Message} messages sent to a queue with the specified id
    *
    * @param queue Id of the queue
    * @param listener Client implementation of {@link MessageListener}
    * @return A async operation that completes once there is a successful subscription
    */
   @Deprecated
   CompletableFuture<MessagingProvider> subscribe(@Nonnull final String queue, @Nonnull final MessageListener listener);

   /**
    * Requests notification of {@link Message} messages sent to a queue with the specified id
    *
    * @param queue Id of the queue
    * @param listener Client implementation of {@link MessageListener}
    * @param valve Client supplied optional valve.  This is intended to allow the messaging provider to stop consuming messages if a service is
    *              not available.
    * @return A async operation that completes once there is a successful subscription
    */
   @Deprecated
   CompletableFuture<MessagingProvider> subscribe(@Nonnull final String queue, @Nonnull final MessageListener listener,
                                                  @Nullable final Valve valve);

   /**
    * Requests notification of {@link Message} messages sent to a queue with the specified id
    *
    * @param queue Id of the queue
    * @param selector An optional MessageSelector used to selected the messages you wish to receive
    * @param listener Client implementation of {@link MessageListener}
    * @return A async operation that completes once there is a successful subscription
    */
   @Deprecated
   CompletableFuture<MessagingProvider> subscribe(@Nonnull final String queue,
                                                  @Nonnull final Optional<MessageSelector> selector,
                                                  @Nonnull final MessageListener listener);

   /**
    * Requests notification of {@link Message} messages sent to a queue with the specified id
    *
    * @param queue Id of the queue
    * @param selector An optional MessageSelector used to selected the messages you wish to receive
    * @param listener Client implementation of {@link MessageListener}
    * @param valve Client supplied optional valve.  This is intended to allow the messaging provider to stop consuming messages if a service is
    *              not available.
    * @return A async operation that completes once there is a successful subscription
    */
   @Deprecated
   CompletableFuture<MessagingProvider> subscribe(@Nonnull final String queue,
                                                  @Nonnull final Optional<MessageSelector> selector,
                                                  @Nonnull final MessageListener listener,
                                                  @Nullable final Valve valve);

   /**
    * Requests notification of {@link Message} messages sent to a queue with the specified id
    *
    * @param destinationConfig DestinationConfig including:
    *          id, destination, distribution model, message selector, queue group, expiration, delayed delivery...
    * @param listener Client implementation of {@link MessageListener}
    * @return A async operation that completes once there is a successful subscription
    */
   CompletableFuture<MessagingProvider> subscribe(@Nonnull final DestinationConfig destinationConfig,
                                                  @Nonnull final MessageListener listener);

   /**
    * Delete all state for the associated subscriber.  Any messages that haven't been received by the subscriber will be discarded. Use this method
    * when a subscription is permanently terminated.
    *
    * @param destinationConfig DestinationConfig representing the subscription to unsubscribe
    * @return A async operation that completes once the listener has been unsubscribed and state related to the listener removed
    */
   CompletableFuture<MessagingProvider> unsubscribe(@Nonnull final DestinationConfig destinationConfig);

   /**
    * Send a Message.
    *
    * @param queue the queue to send the Message to
    * @param message Message to be published
    * @return A async operation that completes once the Message has been published. The resulting {@link MessagingProvider}
    *         instance of this may be {@code null}.
    */
   @Deprecated
   CompletableFuture<MessagingProvider> publish(@Nonnull final String queue, @Nonnull final Message message);

   /**
    * Publishes a Message. Message must be required properly so implementors can use {@link Message#getType()} to match.
    * <p>
    * This method does not do any checks to ensure this producer can write to the specified queue.
    *
    * @param destinationConfig DestinationConfig specifying the target destination, processing semantics
    * @param message Message to be published
    * @return A async operation that completes once the Message has been published. The resulting {@link MessagingProvider}
    *         instance of this may be {@code null}.
    */
   CompletableFuture<MessagingProvider> publish(@Nonnull final DestinationConfig destinationConfig, @Nonnull final Message message);

   /**
    * Creates the topic with the specific configuration be used to exchange messages
    * @param destinationConfig configuration of the desired topic
    * @return A async operation that completes once the topic has been configured or not
    */
   CompletableFuture<Void> createTopic(@Nonnull final DestinationConfig destinationConfig);

   /**
    * Checks if a specific topic exists on the messaging provider
    * @param topic name of the desired topic
    * @return A async operation notifying if the topic has been found or not
    */
   CompletableFuture<Boolean> hasTopic(@Nonnull final String topic);

   /**
    * Deletes a topic and all the associated subscribers/consumers
    * @param topic name of the desired topic
    * @return A async operation that completes once the topic has been deleted
    */
   CompletableFuture<Void> deleteTopic(@Nonnull final String topic);

   /**
    * Whether or not this provider should process messages.
    * <p>
    * Clients implement this as a means of including some functionality and/or enablement state outside of a service's
    * load.
    *
    * @return True if this provider should process incoming messages. False otherwise.
    */
   default boolean shouldProcessMessages() {
      // Defaults to true. This has the same signature as ShouldProcessMessagesProvider's method,
      // so a class implementing both interfaces satisfies both with one method. The default here
      // applies only when that class does not override it. A provider meant to pause consumption
      // from outside, for example from feature enablement, needs an override.
      return true;
   }

   /**
    * Closes the provider, waiting up to ten seconds for it to be destroyed.
    */
   default void close() {
      // Blocks the calling thread for up to 10 seconds, converted here to 10,000 milliseconds.
      // Each call invokes destroy() again, so calling close twice starts two destroy operations.
      // This interface does not extend AutoCloseable, so try-with-resources cannot call this
      // method. Shutdown paths must call it explicitly, and should avoid threads that must not
      // block that long.
      CompletableFutures.block(destroy(), TimeUnit.SECONDS.toMillis(10L));
   }

   /**
    * The limit is in bytes, while Message bodies are Strings measured in chars. With a multi-byte
    * encoding the two differ. For example, under UTF-8 a body of 1,000 'é' characters has length
    * 1,000 but encodes to 2,000 bytes. A check against this limit should use the encoded size,
    * plus whatever the attributes and type add. A body that passes a char-length check can still
    * exceed the limit once encoded.
    */
   long getMaxMessageSizeBytes();
}
