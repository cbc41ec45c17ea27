/*
 * Implements MessagingProvider with every operation doing nothing and returning an already
 * completed future, so code that needs a provider can run without any messaging. Listeners passed
 * to subscribe are never stored or called, published messages are discarded, and queries report
 * nothing found.
 */
package com.vmware.vidm.common.messaging.noop;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.messaging.DestinationConfig;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.messaging.MessageSelector;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.Valve;
import com.vmware.vidm.common.messaging.health.ProviderHealthStatus;
import com.vmware.vidm.common.messaging.health.PublisherHealthStatus;
import com.vmware.vidm.common.messaging.health.SubscriberHealthStatus;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A no-op Messaging Provider
 */
public class NoOpMessagingProvider implements MessagingProvider {
    /**
     * No connection is made, so init and destroy can be called in any order or repeatedly.
     */
    public CompletableFuture<MessagingProvider> init() {
        return CompletableFuture.completedFuture(this);
    }

    public CompletableFuture<Void> destroy() {
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * Returns a status built with the no-argument constructor; unlike the in-memory provider, it
     * sets no host or state.
     */
    @Nonnull
    @Override
    public CompletableFuture<ProviderHealthStatus> checkHealth() {
        return CompletableFuture.completedFuture(new ProviderHealthStatus());
    }

    /**
     * Returns an empty map, since there are no publishers to report.
     */
    @Nonnull
    @Override
    public CompletableFuture<Map<String, PublisherHealthStatus>> checkProducerHealth() {
        return CompletableFuture.completedFuture(new HashMap<>());
    }

    @Nonnull
    @Override
    public CompletableFuture<PublisherHealthStatus> checkProducerHealth(@Nonnull String topicName) {
        return CompletableFuture.completedFuture(new PublisherHealthStatus());
    }

    /**
     * Returns an empty map, because subscribe keeps nothing.
     */
    @Nonnull
    @Override
    public CompletableFuture<Map<String, SubscriberHealthStatus>> checkSubscriberHealth() {
        return CompletableFuture.completedFuture(new HashMap<>());
    }

    /**
     * Returns the same empty status for every id, known or not.
     */
    @Nonnull
    @Override
    public CompletableFuture<SubscriberHealthStatus> checkSubscriberHealth(@Nonnull String id) {
        return CompletableFuture.completedFuture(new SubscriberHealthStatus());
    }

    /**
     * All five subscribe overloads return at once without keeping the listener, so it is never
     * called, and selector and valve are ignored.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final MessageListener listener) {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final MessageListener listener,
                                                          @Nullable final Valve valve) {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final Optional<MessageSelector> selector,
                                                          @Nonnull final MessageListener listener) {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull final String topicName,
                                                          @Nonnull final Optional<MessageSelector> selector,
                                                          @Nonnull final MessageListener listener,
                                                          @Nullable final Valve valve) {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<MessagingProvider> subscribe(@Nonnull DestinationConfig destinationConfig,
                                                          @Nonnull MessageListener listener) {
        return CompletableFuture.completedFuture(this);
    }

    /**
     * Succeeds even for a destination never subscribed, unlike the in-memory provider, which
     * throws TopicNotFoundException.
     */
    @Override
    public CompletableFuture<MessagingProvider> unsubscribe(@Nonnull DestinationConfig destinationConfig) {
        return CompletableFuture.completedFuture(this);
    }

    /**
     * The message is discarded and the future completes normally, so the caller sees success.
     */
    @Override
    public CompletableFuture<MessagingProvider> publish(@Nonnull String topicName, @Nonnull Message message) {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<MessagingProvider> publish(@Nonnull final DestinationConfig destinationConfig,
                                                        @Nonnull final Message message) {
        return CompletableFuture.completedFuture(this);
    }

    /**
     * Records nothing, so hasTopic stays false even after this.
     */
    @Override
    public CompletableFuture<Void> createTopic(@Nonnull final DestinationConfig destinationConfig) {
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * Always false, whatever was created or subscribed.
     */
    @Override
    public CompletableFuture<Boolean> hasTopic(@Nonnull final String topicName) {
        return CompletableFuture.completedFuture(false);
    }

    /**
     * There is nothing to remove, and it completes normally for any name.
     */
    @Override
    public CompletableFuture<Void> deleteTopic(@Nonnull final String topicName) {
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * No size check is made, so any message size is accepted.
     */
    @Override
    public long getMaxMessageSizeBytes() {
        return Long.MAX_VALUE;
    }
}
