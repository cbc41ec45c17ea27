/*
 * Consumes user and group change events from a messaging subscription and, for delete events,
 * removes the rule set associations of the affected users or groups. onMessage builds one
 * asynchronous chain on the business-operations executor: it checks the message, parses it into a
 * UserGroupEvent, requires a DELETE action, then calls RuleSetAssociationService. Each outcome
 * becomes an acknowledge-or-reject decision: success and unrecoverable errors acknowledge, and any
 * other failure rejects the message for retry. Auto-acknowledge is off, so this chain alone
 * settles each message. initBackoffStrategy must have run before the first message arrives,
 * because the chain uses the backoff strategy it builds.
 */
package com.vmware.vidm.accesscontrol.usergroup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.RuleSetAssociationService;
import com.vmware.vidm.accesscontrol.async.AbstractMessageListener;
import com.vmware.vidm.accesscontrol.async.EventEntityType;
import com.vmware.vidm.accesscontrol.async.EventListenerUnrecoverableException;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.retry.backoff.ExponentialBackoffStrategy;
import com.vmware.vidm.usergroup.event.UserGroupEvent;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.PostConstruct;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserGroupMessageListener extends AbstractMessageListener implements MessageListener {
    public static final String DELETE_ACTION = "DELETE";
    private static final Logger log = LoggerFactory.getLogger(UserGroupMessageListener.class);
    /**
     * Retry count handed to rejectMessage, kept separate from the configurable count used when
     * acknowledging.
     */
    private static final int REJECTION_RETRY_MAX_NUMBER = 1;

    /**
     * Retry count handed to acknowledgeMessage; it is 3 when the property is absent.
     */
    @Value("${usergroup.event.processing.max.retries:3}")
    private int eventProcessingMaxRetries;
    /**
     * Upper bound for the exponential backoff, 5000 ms unless configured; it is read only when
     * initBackoffStrategy builds the strategy.
     */
    @Value("${usergroup.event.processing.retry.max.backoff.interval.millis:5000}")
    private long maxBackoffInterval;
    /**
     * Base interval for the exponential backoff, 50 ms unless configured.
     */
    @Value("${usergroup.event.processing.retry.base.interval.millis:50}")
    private int retryBaseInterval;

    private ExponentialBackoffStrategy exponentialBackoffStrategy;
    private final Executor executor;
    /**
     * The shared Jackson mapper from Vert.x is used to read event bodies.
     */
    private final ObjectMapper objectMapper = DatabindCodec.mapper();
    private final RuleSetAssociationService ruleSetAssociationService;

    public UserGroupMessageListener(final RuleSetAssociationService ruleSetAssociationService,
             @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor) {
        this.executor = executor;
        this.ruleSetAssociationService = ruleSetAssociationService;
    }

    // Built after property injection so the configured intervals are used
    @PostConstruct
    void initBackoffStrategy() {
        exponentialBackoffStrategy = new ExponentialBackoffStrategy(maxBackoffInterval, retryBaseInterval);
    }

    @Override
    public CompletableFuture<Void> onMessage(final MessageEnvelope messageEnvelope) {
        // Parsing runs on the executor, so a media-type or JSON failure shows up as a failed
        // future and is not thrown from onMessage. Before the deletion call, the tenant ID is
        // upper-cased, the entity type is mapped to a SubjectType, the IDs are copied into a new
        // list, and the envelope's sentAt instant is converted to a UTC LocalDateTime; a mapping
        // failure here also fails the future.
        return CompletableFuture.supplyAsync(() -> getUserGroupEventFromMessage(messageEnvelope), executor)
                .thenApply(this::validateUserGroupEventAction)
                .thenComposeAsync(userGroupEvent -> ruleSetAssociationService.deleteAssociationsForSubjects(userGroupEvent.getTenantId().toUpperCase(),
                                                               eventEntityTypeToSubjectType(userGroupEvent.getEntityType()),
                                                               new ArrayList<>(userGroupEvent.getEntityIds()),
                                                               LocalDateTime.ofInstant(messageEnvelope.getSentAt(), Clock.systemUTC().getZone())),
                                  executor)
                .thenApply(v -> true)
                .exceptionally(throwable -> {
                    // Exceptions from earlier stages arrive wrapped in a CompletionException, so
                    // the type test is made on what cleanseTop returns, not on the raw wrapper.
                    final Throwable cleanedException = ExceptionUtils.cleanseTop(throwable);
                    if (cleanedException instanceof EventListenerUnrecoverableException) {
                        log.warn("Acknowledging message '{}', it is non-recoverable.",
                                 Optional.ofNullable(messageEnvelope.getContent()).map(Message::getBody),
                                 cleanedException);
                        // Unrecoverable cases return true and are acknowledged, so they are
                        // dropped instead of retried; these include an unsupported action, a wrong
                        // media type, bad JSON and an unknown entity type.
                        return true;
                    } else {
                        log.warn("Unable to process UserGroup event, rejecting message in order to retry",
                                 cleanedException);
                        // Any other failure, for example one from the deletion call, returns
                        // false, and the next stage rejects the message with
                        // REJECTION_RETRY_MAX_NUMBER; true leads instead to acknowledgeMessage
                        // with eventProcessingMaxRetries.
                        return false;
                    }
                })
                .thenComposeAsync(acknowledge -> Boolean.TRUE.equals(acknowledge) ?
                                      acknowledgeMessage(messageEnvelope,
                                                         exponentialBackoffStrategy,
                                                         eventProcessingMaxRetries,
                                                         executor) :
                                      rejectMessage(messageEnvelope,
                                                    exponentialBackoffStrategy,
                                                    REJECTION_RETRY_MAX_NUMBER,
                                                    executor),
                                  executor);
    }

    @Override
    public boolean isAutoAcknowledge() {
        // False because onMessage settles every message itself through acknowledgeMessage or
        // rejectMessage.
        return false;
    }

    private UserGroupEvent validateUserGroupEventAction(UserGroupEvent userGroupEvent) {
        // The action is matched case-insensitively, so "delete" passes; any other action, such as
        // "CREATE", throws an unrecoverable exception, and the event is acknowledged without
        // changes.
        if (!DELETE_ACTION.equalsIgnoreCase(userGroupEvent.getAction())) {
            log.debug("Unsupported UserGroupEvent action: {} ", userGroupEvent.getAction());
            throw new EventListenerUnrecoverableException("Unsupported UserGroupEvent action: " +
                                                                  userGroupEvent.getAction());
        }
        return userGroupEvent;
    }

    private UserGroupEvent getUserGroupEventFromMessage(MessageEnvelope messageEnvelope) {
        final Message message = messageEnvelope.getContent();
        final String messageBody = message.getBody();
        log.debug("Received UserGroup change event message {} ", messageBody);

        final String messageType = message.getType();
        // The media type must match exactly, including case; any other value, or a null type, is
        // unrecoverable.
        if (!"application/vnd.vmware.vidm.usergroup.event+json".equals(messageType)) {
            throw new EventListenerUnrecoverableException("Invalid media type of UserGroup change event message: " +
                                                                  messageType);
        }
        try {
            return objectMapper.readValue(messageBody, UserGroupEvent.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new EventListenerUnrecoverableException("Failed to de-serialize the UserGroup event message " +
                                                                  messageBody);
        }
    }

    private SubjectType eventEntityTypeToSubjectType(String eventEntityType){
        // Matching is exact against the enum names, so "GROUP" maps to group, while "group" is
        // rejected as unrecoverable.
        if(eventEntityType.equals(EventEntityType.USER.name())){
            return SubjectType.user;
        }
        if(eventEntityType.equals(EventEntityType.GROUP.name())){
            return SubjectType.group;
        }
        throw new EventListenerUnrecoverableException("Invalid event EntityType: " + eventEntityType);
    }
}
