package com.vmware.vidm.calculators.runtime;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessagingProvider;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@code CalculationJobDataChangeRecorder} using the
 * {@code MessagingProvider} to publish data change notifications.
 *
 * Each {@code Calculator} type is using a different topic for the messages.
 *
 * Such a pair (calculator type, topic name) can be pre-configured during object
 * construction. If self-managed topic names are not needed then the simpler
 * constructor that only uses the {@code MessagingProvider} can be used.
 *
 * In this case, the {@code CalculationJobDataChangeMessagingRecorder} will generate
 * a unique topic name for each calculator type.
 *
 * The instance name of the {@code Calculator} is not part of the unique topic name.
 * In case of a multi-instance deployment, all the instances share the
 * same topic for the same calculator type.
 *
 */
public class CalculationJobDataChangeMessagingRecorder implements CalculationJobDataChangeRecorder {

    private static final Logger log = LoggerFactory.getLogger(CalculationJobDataChangeMessagingRecorder.class);

    /**
     * The same media type marks messages from both record and toMessage.
     */
    private static final String NOTIFICATIONS_MEDIA_TYPE =
            "application/vnd.vmware.vidm.calculators.notifications+json";
    private static final TypeReference<Map<String, LocalDateTime>> NOTIFICATION_TYPE_REF =
            new TypeReference<>() {
            };

    private final MessagingProvider messagingProvider;

    private final Map<CalculatorType, String> topics;

    public CalculationJobDataChangeMessagingRecorder(final MessagingProvider messagingProvider) {
        this(messagingProvider, Collections.emptyMap());
    }

    public CalculationJobDataChangeMessagingRecorder(final MessagingProvider messagingProvider,
                                                     final Map<CalculatorType, String> topics) {
        this.messagingProvider = messagingProvider;
        // The map is copied because getTopic adds generated names through computeIfAbsent, and the
        // default emptyMap cannot be modified.
        this.topics = new ConcurrentHashMap<>(topics);
    }

    @Override
    public CompletableFuture<Boolean> record(final CalculatorType type,
            final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> notifications) {

        // A publish failure is reported as false rather than as a failed future.
        return messagingProvider.publish(getTopic(type), new Message(
                        JsonUtils.toJson(notifications), NOTIFICATIONS_MEDIA_TYPE))
                        .thenApply(none -> {
                            log.debug("Notification published successfully - [Type: {}] ", type);
                            return true;
                        }).exceptionally(exception -> {
                            log.error("Notification publish failed - [Type: {}] ", type, exception);
                            return false;
                        });
    }

    private String getTopic(CalculatorType type) {
        // The default name is "calc-lib-data-changes-" plus the type's string form. It does not
        // include the instance, so all instances of a type share the topic.
        return topics.computeIfAbsent(type, key -> String.format("calc-lib-data-changes-%s", type));
    }

    /**
     * Keys are written with toString, in the form tenantId#id, so that toNotifications can read
     * them back through valueOf.
     */
    static Message toMessage(
            final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> notifications) {
        return new Message(JsonUtils.toJson(notifications.entrySet().stream().collect(
                Collectors.toMap(entry -> entry.getKey().toString(), Map.Entry::getValue))),
                NOTIFICATIONS_MEDIA_TYPE);
    }

    /**
     * A null body gives an empty map. If two entries parse to the same key, for example "t1#a" and
     * "t1#a#b", Collectors.toMap throws IllegalStateException.
     */
    static Map<CalculationJobDataChangeNotificationKey, LocalDateTime> toNotifications(
            @Nonnull Message message) {
        return Optional.ofNullable(message.getBody()).map(msgBody -> JsonUtils.<Map<String, 
                        LocalDateTime>> fromJson(msgBody,NOTIFICATION_TYPE_REF))
                .map(map -> map.entrySet().stream().collect(Collectors.toMap(
                        entry -> CalculationJobDataChangeNotificationKey.valueOf(entry.getKey()),
                        Map.Entry::getValue))).orElse(Collections.emptyMap());
    }
}
