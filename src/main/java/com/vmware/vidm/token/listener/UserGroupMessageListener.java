/*
 * Handles user group event messages by revoking the tokens of affected users. Each message passes
 * through a chain: check the media type, decode the body into a UserGroupEvent, accept only DELETE
 * or DISABLE actions on the user entity type, then revoke tokens for the listed entity ids issued
 * before the message's sent time. Both success and UnrecoverableException lead to acknowledgement,
 * so messages that can never be processed are dropped; any other failure leads to rejection.
 */
package com.vmware.vidm.token.listener;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.config.MessageEnvelopeRetryConfig;
import com.vmware.vidm.token.exception.UnrecoverableException;
import com.vmware.vidm.usergroup.event.UserGroupEvent;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A listener for the user group event messages
 */
@Component("userGroupMessageListenerToken")
public class UserGroupMessageListener extends AbstractMessageListener {

    private static final Logger log = LoggerFactory.getLogger(UserGroupMessageListener.class);

    /**
     * Value passed to the settle step on success; the exceptionally step produces the same boolean
     * when the failure is unrecoverable.
     */
    private static final boolean IS_EVENT_PROCESSED_SUCCESSFULLY = true;

    private static final String DELETE_ACTION = "DELETE";

    private static final String DISABLE_ACTION = "DISABLE";

    private static final String USER_ENTITY_TYPE = "user";

    private static final String UGS_USERGROUP_EVENT_MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.event+json";

    /**
     * Case-insensitive ordering lets "delete" or "Disable" match as well as the upper-case forms.
     */
    private static final Set<String> SUPPORTED_ACTIONS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        SUPPORTED_ACTIONS.add(DELETE_ACTION);
        SUPPORTED_ACTIONS.add(DISABLE_ACTION);
    }

    private final TokenService tokenService;

    public UserGroupMessageListener(TokenService tokenService,
            MessageEnvelopeRetryConfig messageEnvelopeRetryConfig,
            @Qualifier("businessOperationsExecutorToken") Executor executor) {
        super(messageEnvelopeRetryConfig, executor);
        this.tokenService = tokenService;
    }

    @Override
    public CompletableFuture<Void> onMessage(MessageEnvelope messageEnvelope) {
        log.info("Received a UserGroupEvent event message id {}",  messageEnvelope.getMessageId());
        // A failure in any earlier stage skips ahead to exceptionally, which checks the unwrapped
        // cause. For example, an unsupported action throws UnrecoverableException, yields true,
        // and the message is acknowledged; a revocation failure yields false, and the message is
        // rejected. Entity ids are copied into a HashSet, which drops duplicates, and the sent
        // time is converted to a local date-time in UTC.
        return CompletableFuture.completedFuture(messageEnvelope)
                .thenApply(this::validateMessage)
                .thenApply(envelope -> retrieveEventPojo(UserGroupEvent.class, envelope))
                .thenApply(this::validateEvent)
                .thenComposeAsync(userGroupEvent -> tokenService.revokeTokensForUsersPriorToDate(
                        userGroupEvent.getTenantId(),
                        new HashSet<>(userGroupEvent.getEntityIds()),
                        LocalDateTime.ofInstant(messageEnvelope.getSentAt(), Clock.systemUTC().getZone())), executor)
                .thenApply(ignored-> IS_EVENT_PROCESSED_SUCCESSFULLY)
                .exceptionally(throwable -> ExceptionUtils.cleanseTop(throwable) instanceof UnrecoverableException)
                .thenComposeAsync(processedSuccessfully -> Boolean.TRUE.equals(processedSuccessfully)
                        ? acknowledgeMessage(messageEnvelope)
                        : rejectMessage(messageEnvelope), executor);
    }

    private MessageEnvelope validateMessage(MessageEnvelope messageEnvelope) {
        final String messageType = messageEnvelope.getContent().getType();
        // The media type must match exactly, including case, and any other type is treated as
        // unrecoverable.
        if (!UGS_USERGROUP_EVENT_MEDIA_TYPE.equals(messageType)) {
            log.warn("Invalid media type for the UserGroupEvent event message: {}", messageType);
            throw new UnrecoverableException();
        }
        return messageEnvelope;
    }

    /**
     * Currently, this token implementation supports revocation of only 'user' tokens.
     * If any UserGroupEvent event has user entity-type, we may revoke the token(s) for the user entity-ids.
     *
     * @param userGroupEvent A UserGroupEvent event
     * @return A valid instance of UserGroupEvent event
     */
    private UserGroupEvent validateEvent(UserGroupEvent userGroupEvent) {
        if (!SUPPORTED_ACTIONS.contains(userGroupEvent.getAction())) {
            log.info("Unsupported UserGroupEvent action: {}. Acknowledging the message.", userGroupEvent.getAction());
            throw new UnrecoverableException();
        }
        // equalsIgnoreCase returns false for a null entity type, so such events are also
        // acknowledged without revoking anything.
        if (!USER_ENTITY_TYPE.equalsIgnoreCase(userGroupEvent.getEntityType())) {
            log.info("Unsupported UserGroupEvent entity type: {}. Acknowledging the message.",
                    userGroupEvent.getEntityType());
            throw new UnrecoverableException();
        }
        return userGroupEvent;
    }
}
