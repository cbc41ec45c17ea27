/*
 * Messaging provider that turns publishes on the token add topic into calls to the token service,
 * one token at a time. The message body is decoded as a token add event; its tenant id and token
 * list drive a chain of add calls, each started on the business executor only after the previous
 * one completes. The expiry topic is acknowledged without sending anything, and any other topic
 * throws. Subscribing through the overridden methods throws, while lifecycle and health methods
 * complete at once.
 */
package com.vmware.vidm.accesscontrol.messageprovider;

import com.vmware.vidm.accesscontrol.exceptions.oauth2.TokenGenerationException;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.messaging.DestinationConfig;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.messaging.MessageSelector;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.Valve;
import com.vmware.vidm.common.messaging.health.ProviderHealthStatus;
import com.vmware.vidm.common.messaging.health.PublisherHealthStatus;
import com.vmware.vidm.common.messaging.health.SubscriberHealthStatus;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenInfoMediaAddEvent;
import com.vmware.vidm.token.operations.TokenOperations;

import io.vertx.core.json.Json;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/*
 * Messaging provider that forwards token add events to the token service over REST
 * */

@Component
@Qualifier("tokenRESTMessagingProvider")
public class RestBasedMessagingProvider implements MessagingProvider {

    /**
     * Set once by the constructor; the executor is the "businessOperationsExecutor" bean that runs
     * body decoding and every step of the add chain.
     */
    TokenOperations tokensOperations;
    ContextPassingExecutor executor;
    AuthProvider authProvider;

    private static final Logger log = LoggerFactory.getLogger(RestBasedMessagingProvider.class);

    @Autowired
    public RestBasedMessagingProvider(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                      TokenOperations tokensOperations, AuthProvider authProvider) {
        this.tokensOperations = tokensOperations;
        this.executor = executor;
        this.authProvider = authProvider;
    }

    /**
     * No connection is set up, so the provider is ready as soon as it is built.
     */
    @Override
    public CompletableFuture<MessagingProvider> init() {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<Void> destroy() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The health futures complete with a null value, so callers reading a status must handle null.
     */
    @Nonnull
    public CompletableFuture<ProviderHealthStatus> checkHealth() {
        return CompletableFuture.completedFuture(null);
    }

    @Nonnull
    public CompletableFuture<Map<String, PublisherHealthStatus>> checkProducerHealth() {
        return CompletableFuture.completedFuture(null);
    }

    @Nonnull
    public CompletableFuture<PublisherHealthStatus> checkProducerHealth(@Nonnull String topic) {
        return CompletableFuture.completedFuture(null);
    }

    @Nonnull
    public CompletableFuture<Map<String, SubscriberHealthStatus>> checkSubscriberHealth() {
        return CompletableFuture.completedFuture(null);
    }

    @Nonnull
    public CompletableFuture<SubscriberHealthStatus> checkSubscriberHealth(@Nonnull String topic) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Throws at call time instead of returning a failed future.
     */
    @Override
    public CompletableFuture<MessagingProvider> subscribe(String topic, MessageListener messageListener) {
        throw new UnsupportedOperationException(this.getClass().getName()
                + "#subscribe with Message Listener is unsupported");
    }

    public CompletableFuture<MessagingProvider> subscribe(@Nonnull String topic, @Nonnull
            MessageListener messageListener, @Nullable Valve valve) {
        return null;
    }

    @Override
    public CompletableFuture<MessagingProvider> subscribe(String topic, Optional<MessageSelector> messageSelector,
                                                          MessageListener messageListener) {
        throw new UnsupportedOperationException(this.getClass().getName()
                + "#subscribe with message Selector and Message Listener is unsupported");
    }

    public CompletableFuture<MessagingProvider> subscribe(@Nonnull String topic, @Nonnull
            Optional<MessageSelector> messageSelector, @Nonnull MessageListener messageListener,
                                                          @Nullable Valve valve) {
        return null;
    }

    public CompletableFuture<MessagingProvider> subscribe(@Nonnull DestinationConfig destinationConfig,
                                                          @Nonnull MessageListener messageListener) {
        return null;
    }

    public CompletableFuture<MessagingProvider> unsubscribe(@Nonnull DestinationConfig destinationConfig) {
        return null;
    }
    
    /**
     * Replaces the auth provider on this shared bean and returns it for chaining.
     */
    public RestBasedMessagingProvider withAuthProvider(AuthProvider authProvider) {
        this.authProvider = authProvider;
        return this;
    }

    /**
     * Decodes the JSON body into the add event and returns only its token list.
     */
    private List<TokenInfoMedia> getTokenMediaFromMessage(Message message) {
        TokenInfoMediaAddEvent tokens = Json.decodeValue(
                message.getBody(), TokenInfoMediaAddEvent.class);
        return tokens.getTokenInfoMediaList();
    }

    @Override
    public CompletableFuture<MessagingProvider> publish(String topic, Message message) {
        // Switching on a String throws NullPointerException for a null topic.
        switch (topic) {
            // Completes successfully with this provider so callers see no error, though nothing is
            // sent.
            case "Token-Password-Cache-Extension-Event":
                log.warn("Publishing to expiry events through REST is not supported. Skipping publishing.");
                return CompletableFuture.completedFuture(this);
            case "Token-Add-Events":
                // Decoded here, on the calling thread, only to read the tenant id; a malformed
                // body therefore throws from publish itself instead of failing the returned
                // future.
                TokenInfoMediaAddEvent tokenInfoMediaAddEvent =  Json.decodeValue(
                        message.getBody(), TokenInfoMediaAddEvent.class);
                // The token list comes from a second decoding of the same body on the executor.
                CompletableFuture<List<TokenInfoMedia>> tokensFuture =
                        CompletableFuture.supplyAsync(() -> getTokenMediaFromMessage(message), executor);
                // When any add fails, the error is logged and rethrown as a token generation
                // exception, so the returned future completes exceptionally; on success it
                // completes with this provider.
                return tokensFuture.thenComposeAsync(tokens ->
                        addTokensInSequence(tokenInfoMediaAddEvent.getTenantId(), tokens, 0)
                        .exceptionally(throwable -> {
                            log.error("Failed to add tokens to token Service:", throwable);
                            throw TokenGenerationException.failedTryingToAddToTokenService(throwable);
                        }), executor).thenApply(val -> this);
            default:
                // Unknown topics throw at call time rather than through the future.
                String errorMessage = "Publishing to topic through rest is not supported";
                log.warn(errorMessage);
                throw new UnsupportedOperationException(errorMessage);
        }
    }

    /**
     * Adds tokens[index], then recurses with index + 1 until the list ends. For three tokens it
     * adds indexes 0, 1 and 2; after 2 the check 3 < 3 fails and the chain completes. A null or
     * empty list completes at once. A failed add skips the later stages, so the remaining tokens
     * are not sent. Callers start at index 0.
     */
    CompletableFuture<Void> addTokensInSequence(String tenantId,  List<TokenInfoMedia> tokens, int index) {
        if (tokens == null || tokens.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        return tokensOperations.addOrGenerateToken(tenantId, tokens.get(index))
                .thenAccept(createdToken -> {
                    // Assumes the token service returns a non-null created token.
                    log.debug("Added token to token Service: {}", createdToken.getTokenId());
                }).thenComposeAsync(none -> {
                    // Each next step is scheduled on the executor, so the recursion does not
                    // deepen the caller's stack and the adds never run in parallel.
                    if (index + 1 < tokens.size()) {
                        return addTokensInSequence(tenantId, tokens, index + 1);
                    } else {
                        return CompletableFuture.completedFuture(null);
                    }
                }, executor);
    }

    @Override
    public CompletableFuture<MessagingProvider> publish(@Nonnull DestinationConfig destinationConfig, @Nonnull Message message) {
        return null;
    }

    public CompletableFuture<Void> createTopic(@Nonnull DestinationConfig destinationConfig) {
        return null;
    }

    public CompletableFuture<Boolean> hasTopic(@Nonnull String topic) {
        return null;
    }

    public CompletableFuture<Void> deleteTopic(@Nonnull String topic) {
        return null;
    }

    /**
     * Reports a fixed limit of one million bytes per message.
     */
    public long getMaxMessageSizeBytes() {
        return 1_000_000;
    }
}
