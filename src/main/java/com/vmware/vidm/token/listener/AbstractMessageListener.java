/*
 * Base for queue listeners that settle each message themselves instead of using automatic
 * acknowledgement. Subclasses decode the body with a shared Jackson mapper, where any parse
 * failure becomes an UnrecoverableException, and then call acknowledgeMessage or rejectMessage.
 * Both go through one retry helper that repeats the envelope operation on the injected executor
 * with the configured retry count and backoff; a final failure is logged and swallowed.
 */
package com.vmware.vidm.token.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.token.config.MessageEnvelopeRetryConfig;
import com.vmware.vidm.token.exception.UnrecoverableException;

import io.vertx.core.json.jackson.DatabindCodec;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageListener implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(AbstractMessageListener.class);

    protected final Executor executor;

    private final MessageEnvelopeRetryConfig messageEnvelopeRetryConfig;

    /**
     * Defaults to the shared Vert.x Jackson mapper; tests can swap it through setObjectMapper.
     */
    private ObjectMapper objectMapper = DatabindCodec.mapper();

    protected AbstractMessageListener(MessageEnvelopeRetryConfig messageEnvelopeRetryConfig, Executor executor) {
        this.executor = executor;
        this.messageEnvelopeRetryConfig = messageEnvelopeRetryConfig;
    }

    @Override
    public boolean isAutoAcknowledge() {
        // False means the messaging layer leaves settlement to this listener, which must call
        // acknowledgeMessage or rejectMessage for each message.
        return false;
    }

    protected <T> T retrieveEventPojo(Class<T> expectedPojoType, MessageEnvelope messageEnvelope) {
        final Message message = messageEnvelope.getContent();
        final String messageBody = message.getBody();
        log.debug("Resolving content of a received event message {} ", messageBody);
        try {
            return objectMapper.readValue(messageBody, expectedPojoType);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            log.error("Failed to de-serialize the event message {} ", message.getBody(), e);
            throw new UnrecoverableException(e);
        }
    }

    protected CompletableFuture<Void> acknowledgeMessage(MessageEnvelope messageEnvelope) {
        return retryAction(messageEnvelope, RetryOperationType.ACKNOWLEDGEMENT);
    }

    protected CompletableFuture<Void> rejectMessage(MessageEnvelope messageEnvelope) {
        return retryAction(messageEnvelope, RetryOperationType.REJECTION);
    }

    /**
     * Each attempt calls the envelope operation again and logs success only once it completes.
     * After the configured retries all fail, the unwrapped cause is logged with the retry count
     * and replaced by a null result, so the caller's future does not fail.
     */
    private CompletableFuture<Void> retryAction(MessageEnvelope messageEnvelope, RetryOperationType retryOperationType) {
        return RetryCompletableFuture.retryFuture(() -> retryOperationType.applyAction(messageEnvelope)
                .thenAccept(unused -> log.info("Message '{}' {} has successfully completed", messageEnvelope.getMessageId(),
                        retryOperationType.name())), this.messageEnvelopeRetryConfig.getMaxRetries(), this.messageEnvelopeRetryConfig.getBackoffStrategy(), executor)
                .exceptionally(throwable -> {
                    final Throwable cleanedException = ExceptionUtils.cleanseTop(throwable);
                    log.error("Message '{}' {} failed after {} retries", messageEnvelope.getMessageId(), retryOperationType.name(),
                            this.messageEnvelopeRetryConfig.getMaxRetries(), cleanedException);
                    return null;
                });
    }

    /**
     * Ties each outcome to the MessageEnvelope method that performs it, so the retry helper needs
     * only one code path for both.
     */
    private enum RetryOperationType {
      ACKNOWLEDGEMENT(MessageEnvelope::acknowledge),
      REJECTION(MessageEnvelope::reject);

      private final Function<MessageEnvelope, CompletableFuture<? extends MessageEnvelope>> retryAction;

      RetryOperationType(Function<MessageEnvelope, CompletableFuture<? extends MessageEnvelope>> retryAction) {
        this.retryAction = retryAction;
      }

      public CompletableFuture<? extends MessageEnvelope> applyAction(MessageEnvelope messageEnvelope) {
        return retryAction.apply(messageEnvelope);
      }
    }

    @VisibleForTesting
    void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }
}
