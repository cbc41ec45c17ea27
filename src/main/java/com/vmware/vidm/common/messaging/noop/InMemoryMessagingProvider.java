/*
 * Routes published messages straight to listeners held in a map keyed by destination name, with no
 * broker, network or persistence. Every subscribe overload builds a DestinationConfig and funnels
 * into subscribe(DestinationConfig, MessageListener), which stores a ListenerInfo or merges it
 * with the one already there. publish looks up that entry and calls its listener directly,
 * wrapping the message in a SimpleMessageEnvelope whose reject schedules a redelivery. Topics
 * exist only as map keys, so hasTopic, unsubscribe and deleteTopic all read or remove the same
 * entries. init and destroy do no work, so calls need no set order.
 */
package com.vmware.vidm.common.messaging.noop;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.messaging.DestinationConfig;
import com.vmware.vidm.common.messaging.DistributionModel;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.messaging.MessageSelector;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.Valve;
import com.vmware.vidm.common.messaging.exceptions.TopicNotFoundException;
import com.vmware.vidm.common.messaging.health.MessagingState;
import com.vmware.vidm.common.messaging.health.ProviderHealthStatus;
import com.vmware.vidm.common.messaging.health.PublisherHealthStatus;
import com.vmware.vidm.common.messaging.health.SubscriberHealthStatus;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory Messaging Provider
 *
 * Keeps one listener per destination and delivers published messages to it directly.
 */
public class InMemoryMessagingProvider implements MessagingProvider {
    private static final Logger log = LoggerFactory.getLogger(InMemoryMessagingProvider.class);

    /**
     * Reported as the host in checkHealth, since there is no remote server.
     */
    private static final String HOST = "memory";
    /**
     * Single key for checkProducerHealth(); publishing never depends on a connection, so one entry
     * stands for every destination.
     */
    private static final String ALL_DESTINATIONS = "*";

    /**
     * Keyed by destination name. Several subscribers of one destination (e.g. two services on one
     * topic) are joined into one listener that hands each message to all of them.
     */
    private final Map<String, ListenerInfo> listeners = new ConcurrentHashMap<>();

    /**
     * There is nothing to connect, and the returned future is already complete, so callers
     * chaining on it continue at once.
     */
    @Override
    public CompletableFuture<MessagingProvider> init() {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<Void> destroy() {
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    @Nonnull
    @Override
    public CompletableFuture<ProviderHealthStatus> checkHealth() {
        return CompletableFuture.completedFuture(
            new ProviderHealthStatus(HOST, MessagingState.CONNECTED));
    }

    /**
     * The map always holds exactly one entry, under "*", and -1 is passed unchanged as the last
     * status field.
     */
    @Nonnull
    @Override
    public CompletableFuture<Map<String, PublisherHealthStatus>> checkProducerHealth() {
        Map<String, PublisherHealthStatus> producerStatus = new HashMap<>();
        producerStatus.put(ALL_DESTINATIONS,
            new PublisherHealthStatus(MessagingState.CONNECTED, ALL_DESTINATIONS, -1));

        return CompletableFuture.completedFuture(producerStatus);
    }

    @Nonnull
    @Override
    public CompletableFuture<PublisherHealthStatus> checkProducerHealth(
        @Nonnull final String topicName) {
        return CompletableFuture.completedFuture(
            new PublisherHealthStatus(MessagingState.CONNECTED, topicName, -1));
    }

    /**
     * Builds one entry per map key, keyed by the ListenerInfo id, so a destination with several
     * merged subscribers yields a single entry under the id kept by the first subscriber.
     */
    @Nonnull
    @Override
    public CompletableFuture<Map<String, SubscriberHealthStatus>> checkSubscriberHealth() {
        Map<String, SubscriberHealthStatus> consumerStatus = new HashMap<>();

        listeners.values().forEach(listenerInfo -> {
            SubscriberHealthStatus status = new SubscriberHealthStatus();
            status.setDestination(listenerInfo.getId());
            status.setState(MessagingState.CONNECTED);

            consumerStatus.put(listenerInfo.getId(), status);
        });

        return CompletableFuture.completedFuture(consumerStatus);
    }

    /**
     * Scans linearly for a ListenerInfo whose id matches. Only the id kept after a merge is found,
     * so the id of a later subscriber on the same destination matches nothing, and the status
     * comes back with no destination or state set.
     */
    @Nonnull
    @Override
    public CompletableFuture<SubscriberHealthStatus> checkSubscriberHealth(
        @Nonnull final String id) {
        SubscriberHealthStatus status = new SubscriberHealthStatus();

        for (Map.Entry<String, ListenerInfo> entry : listeners.entrySet()) {
            if (entry.getValue().getId().equals(id)) {
                status.setDestination(entry.getKey());
                status.setState(MessagingState.CONNECTED);
                break;
            }
        }

        return CompletableFuture.completedFuture(status);
    }

    /**
     * Uses a random id and the WORK_QUEUE model, but subscribe(DestinationConfig, ...) reads only
     * the id and destination, so the model has no effect on delivery here.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final MessageListener listener) {
        DestinationConfig destinationConfig = new DestinationConfig(
            UUID.randomUUID().toString(),
            topicName,
            DistributionModel.WORK_QUEUE);

        return subscribe(destinationConfig, listener);
    }

    /**
     * The valve is recorded in the config, but this class's delivery path never consults it.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final MessageListener listener,
                                                          @Nullable final Valve valve) {
        DestinationConfig destinationConfig = new DestinationConfig(
            UUID.randomUUID().toString(),
            topicName,
            DistributionModel.PUB_SUB)
            .withValve(valve);

        return subscribe(destinationConfig, listener);
    }

    /**
     * Delegates to the two-argument form, so the selector is dropped and the config gets
     * WORK_QUEUE rather than PUB_SUB.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final Optional<MessageSelector> selector,
                                                          @Nonnull final MessageListener listener) {
        return subscribe(topicName, listener);
    }

    /**
     * Selector and valve are put on the config, but delivery ignores both, so every message
     * published to the topic reaches the listener.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final Optional<MessageSelector> selector,
                                                          @Nonnull final MessageListener listener,
                                                          @Nullable final Valve valve) {
        DestinationConfig destinationConfig = new DestinationConfig(
            UUID.randomUUID().toString(),
            topicName,
            DistributionModel.PUB_SUB)
            .withMessageSelector(selector.orElse(null))
            .withValve(valve);

        return subscribe(destinationConfig, listener);
    }

    /**
     * ConcurrentHashMap.merge is atomic per key, so two threads subscribing to one destination
     * both end up joined. Example: A with id "a", then B with id "b", on "orders" leave one entry
     * with id "a". Its listener calls A, then B, and completes when both of their futures do. A
     * third subscriber C wraps that again as ((A,B),C).
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull DestinationConfig destinationConfig,
                                                          @Nonnull MessageListener listener) {
        // A listener already on this destination keeps its id and gets the new one beside it.
        listeners.merge(destinationConfig.getDestination(), new ListenerInfo(destinationConfig.getId(), listener),
            (existing, added) -> new ListenerInfo(existing.getId(), envelope -> CompletableFuture.allOf(
                existing.getListener().onMessage(envelope), added.getListener().onMessage(envelope))));

        // Logs the listener as passed in, not the merged one.
        log.info("Subscribe to {} - {}", destinationConfig.getDestination(), listener);

        // Registration has taken effect before this returns, so a publish right after reaches the
        // listener.
        return CompletableFuture.completedFuture(this);
    }

    /**
     * Removes the whole entry, taking every subscriber merged onto that destination with it,
     * whatever the config's id.
     */
    @Override
    public CompletableFuture<MessagingProvider> unsubscribe(@Nonnull DestinationConfig destinationConfig) {
        if (listeners.containsKey(destinationConfig.getDestination())) {
            log.info("Unsubscribing from {}", destinationConfig.getDestination());

            listeners.remove(destinationConfig.getDestination());

            return CompletableFuture.completedFuture(this);

        } else {
            // Thrown directly rather than returned as a failed future, so the caller sees it at
            // the call, not when joining.
            throw new TopicNotFoundException(destinationConfig.getDestination());
        }
    }

    /**
     * Uses the topic name as both id and destination; only the destination matters to the lookup.
     */
    @Override
    public CompletableFuture<MessagingProvider> publish(@Nonnull String topicName, @Nonnull Message message) {
        DestinationConfig destinationConfig = new DestinationConfig(
            topicName,
            topicName,
            DistributionModel.PUB_SUB);

        return publish(destinationConfig, message);
    }

    @Override
    public CompletableFuture<MessagingProvider> publish(@Nonnull final DestinationConfig destinationConfig,
                                                        @Nonnull final Message message) {
        // With no listener registered, the message is dropped and the future still completes
        // normally, so callers cannot tell delivery from loss.
        String topicName = destinationConfig.getDestination();
        ListenerInfo info = listeners.get(topicName);
        if (info != null) {
            log.info("Publish {} message {} - {}", topicName, message.getType(), message.getBody());

            // The envelope is an anonymous subclass so that reject can reach the listeners map and
            // the topic name. The future returned by onMessage is not waited on, so publish
            // completes however the listener finishes.
            info.getListener().onMessage(new SimpleMessageEnvelope(message) {
                @Override
                public CompletableFuture<? extends MessageEnvelope> reject() {
                    // As a broker does, a rejected message (e.g. by a subscriber at capacity) is offered again a second later.
                    CompletableFuture.runAsync(() -> Optional.ofNullable(listeners.get(topicName))
                        .ifPresent(listenerInfo -> listenerInfo.getListener().onMessage(this)), CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
                    // The redelivery looks the topic up again when it runs, so it reaches whatever
                    // listener is registered then, or nobody if the topic was removed. The same
                    // envelope, with the same message id, is offered again, and each further
                    // reject schedules another try.
                    return super.reject();
                }
            });
        }

        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<Void> createTopic(@Nonnull DestinationConfig destinationConfig) {
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * True only while some listener is registered, since createTopic records nothing.
     */
    @Override
    public CompletableFuture<Boolean> hasTopic(@Nonnull String topicName) {
        return CompletableFuture.completedFuture(listeners.containsKey(topicName));
    }

    /**
     * Unlike unsubscribe, removing an absent topic is silent.
     */
    @Override
    public CompletableFuture<Void> deleteTopic(@Nonnull String topicName) {
        listeners.remove(topicName);

        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * No size limit is enforced on messages.
     */
    @Override
    public long getMaxMessageSizeBytes() {
        return Long.MAX_VALUE;
    }

    /**
     * Immutable pair of subscriber id and listener; a merge builds a new one instead of changing
     * the stored instance.
     */
    static class ListenerInfo {
        private final String id;
        private final MessageListener listener;

        public ListenerInfo(String id, MessageListener listener) {
            this.id = id;
            this.listener = listener;
        }

        public String getId() {
            return id;
        }

        public MessageListener getListener() {
            return listener;
        }
    }
}
