/*
 * Consumes client delete messages and turns each into one deletion call, then settles the message
 * itself because auto acknowledgement is off. Each message runs on the injected executor through
 * parsing with a type check, an action check, an entity type check and the deletion. The outcome
 * chooses the ending: success or an EventListenerUnrecoverableException acknowledges the message
 * with retries, while any other failure rejects it so it can be redelivered. The backoff strategy
 * used by both endings is built once, after property injection.
 */
package com.vmware.vidm.accesscontrol.async;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.retry.backoff.ExponentialBackoffStrategy;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.PostConstruct;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OAuth2ClientDeleteEventListener extends AbstractMessageListener implements MessageListener {
    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientDeleteEventListener.class);

    /**
     * Rejection gets only this single retry, unlike acknowledgement, which uses the configured
     * count.
     */
    private static final int SAAS_REJECTION_RETRY_MAX_NUMBER = 1;
    /**
     * Defaults are 3 acknowledgement retries, a 5000 ms backoff cap and a 50 ms base interval; the
     * two interval fields are read only in initBackoffStrategy.
     */
    @Value("${oauth2client.delete.processing.max.retries:3}")
    private int oauth2ClientDeleteEventProcessingMaxRetries;
    @Value("${oauth2client.delete.processing.retry.max.backoff.interval.millis:5000}")
    private long oauth2ClientDeleteEventMaxBackoffInterval;
    @Value("${oauth2client.delete.processing.retry.base.interval.millis:50}")
    private int oauth2ClientDeleteEventRetryBaseInterval;
    private ExponentialBackoffStrategy saasExponentialBackoffStrategy;

    private final Executor executor;
    /**
     * Vert.x's shared Jackson mapper; the annotations on the event class decide how bodies map
     * onto it.
     */
    private ObjectMapper objectMapper = DatabindCodec.mapper();
    private OAuth2ClientService oAuth2ClientService;


    public OAuth2ClientDeleteEventListener(OAuth2ClientService oAuth2ClientService,
                                           @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) {
        this.executor = executor;
        this.oAuth2ClientService = oAuth2ClientService;
    }

    // Built after property injection so the configured intervals are used
    @PostConstruct
    public void initBackoffStrategy() {
        saasExponentialBackoffStrategy =
                new ExponentialBackoffStrategy(oauth2ClientDeleteEventMaxBackoffInterval, oauth2ClientDeleteEventRetryBaseInterval);
    }

    @Override
    public boolean isAutoAcknowledge() {
        // False tells the messaging layer not to acknowledge on its own; onMessage settles each
        // message itself through acknowledgeMessage or rejectMessage.
        return DO_NOT_ACKNOWLEDGE;
    }

    /**
     * Returns a future that finishes once the message is acknowledged or rejected; both helpers
     * swallow their own failures after retries, so the future completes normally even when
     * settling fails.
     */
    @Override
    public CompletableFuture<Void> onMessage(MessageEnvelope messageEnvelope) {
        log.info("Received message in OAuth2Client DeleteEventListener");
        // Parsing runs off the caller's thread on the executor; an exception from parsing,
        // validation or deletion skips the later thenApply stages and lands in exceptionally
        // below.
        return CompletableFuture.supplyAsync(() -> getSaasEventFromMessage(messageEnvelope), executor)
                .thenApply(this::validateSaasMessageEventAction)
                .thenApply(this::validateEventEntityType)
                .thenComposeAsync(oAuth2ClientDeleteEvent -> oAuth2ClientService.deleteOAuth2ClientsByUserDeviceIds(oAuth2ClientDeleteEvent.getTenantId().toUpperCase(),
                        oAuth2ClientDeleteEvent.getEntityIds()), executor)
                .thenApply(ignored -> true)

                .exceptionally(throwable -> {
                    // Exceptions from earlier stages arrive here wrapped in a CompletionException;
                    // the check below runs on what cleanseTop returns rather than on that wrapper.
                    Throwable cleanedException = ExceptionUtils.cleanseTop(throwable);

                    //If we don't know how to process the message or the message format
                    //itself is wrong, this is unrecoverable and we should ack the message
                    if (cleanedException instanceof EventListenerUnrecoverableException) {
                        // The body is logged as an Optional, so missing content does not make this
                        // handler fail.
                        log.error("Acknowledging OAuth2ClientDeleteEvent message '{}', it is non-recoverable.",
                                Optional.ofNullable(messageEnvelope.getContent()).map(Message::getBody), cleanedException);
                        return ACKNOWLEDGE;
                    }
                    //If we are unable to process the message then don't acknowledge it. The message
                    //must be rejected and retried
                    log.error("Unable to process OAuth2ClientDelete event, rejecting message in order to retry", cleanedException);
                    return DO_NOT_ACKNOWLEDGE;
                }).thenComposeAsync(acknowledge -> Boolean.TRUE.equals(acknowledge) ?
                                                        acknowledgeMessage(messageEnvelope,
                                                        saasExponentialBackoffStrategy,
                                                        oauth2ClientDeleteEventProcessingMaxRetries,
                                                        executor)
                                                        : rejectMessage(messageEnvelope,
                                                                        saasExponentialBackoffStrategy,
                                                                        SAAS_REJECTION_RETRY_MAX_NUMBER,
                executor),
                        executor);
    }

    /**
     * Only DELETE passes; any other action, including a missing one, is unrecoverable. Example: an
     * UPDATE event is acknowledged and dropped without any deletion.
     */
    private OAuth2ClientDeleteEvent validateSaasMessageEventAction(OAuth2ClientDeleteEvent oAuth2ClientDeleteEvent) {
        if (!EventActionType.DELETE.equals(oAuth2ClientDeleteEvent.getActionType())) {
            log.debug("Unsupported OAuth2ClientDeleteEvent action: {} ", oAuth2ClientDeleteEvent.getActionType());
            throw new EventListenerUnrecoverableException("Unsupported OAuth2ClientDeleteEvent action: "
                    + oAuth2ClientDeleteEvent.getActionType());
        }
        return oAuth2ClientDeleteEvent;
    }

    /**
     * Runs after the action check; only CLIENT passes, so a null or USER entity type ends as an
     * acknowledged, unprocessed message.
     */
    private OAuth2ClientDeleteEvent validateEventEntityType(OAuth2ClientDeleteEvent oAuth2ClientDeleteEvent) {
        if (EventEntityType.CLIENT.equals(oAuth2ClientDeleteEvent.getEntityType())) {
            return oAuth2ClientDeleteEvent;
        }
        //If we receive an unsupported entity type, we cannot recover from this, so acknowledge the message
        log.debug("Unsupported OAuth2ClientDeleteEvent entityType: {} ", oAuth2ClientDeleteEvent.getEntityType());
        throw new EventListenerUnrecoverableException("Invalid OAuth2ClientDelete event EntityType: " + oAuth2ClientDeleteEvent.getEntityType());
    }

    /**
     * Runs first on the executor. The type check comes before parsing, so a foreign message is
     * never deserialized; a type mismatch and malformed JSON both end as unrecoverable, so the
     * message is acknowledged and not retried.
     */
    private OAuth2ClientDeleteEvent getSaasEventFromMessage(MessageEnvelope messageEnvelope) {
        Message message = messageEnvelope.getContent();
        String messageBody = message.getBody();
        log.info("Received OAuth2ClientDelete change event message {} ", messageBody);
        String messageType = message.getType();
        if (!OAuth2ClientDeleteEvent.MEDIA_TYPE.equals(messageType)) {
            //If we receive a media type that we cannot process, then we cannot recover from this, so acknowledge the message
            throw new EventListenerUnrecoverableException("Invalid media type of OAuth2ClientDelete change event message: " + messageType);
        }

        try {
            return objectMapper.readValue(messageBody, OAuth2ClientDeleteEvent.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new EventListenerUnrecoverableException("Failed to de-serialize the OAuth2ClientDelete event message " + messageBody);
        }
    }
}
