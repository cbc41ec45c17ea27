/*
 * Publishes and consumes calculation job execution messages for one calculator type through a
 * MessagingProvider. start and abort use createMessage to serialize a
 * CalculationJobExecutionReference to JSON, tag it with the calculator type and an ISO-8601
 * expiration, and publish it to the start or abort topic. One listen overload hands references to
 * a MessageListener after onMessage filters out empty, expired and foreign-type messages. The
 * other listen overload feeds decoded data change notifications to a
 * DataChangeNotificationListener. In both, a true result acknowledges the envelope, false rejects
 * it, and a failure is logged and acknowledged.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.Valve;
import com.vmware.vidm.common.messaging.exceptions.MessagingException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatorMessagingService implements CalculatorComponent {

    private static final Logger log = LoggerFactory.getLogger(CalculatorMessagingService.class);

    /**
     * Value a failing handler resolves to, so a message whose processing throws is acknowledged
     * rather than rejected.
     */
    static final boolean ACKNOWLEDGE = true;
    static final String MEDIA_TYPE = "application/vnd.vmware.vidm.calculators.tenantexecution+json";

    /**
     * Attribute names written by createMessage and read back in onMessage.
     */
    static final String ATTR_CALCULATOR_TYPE = "calc-type";
    static final String ATTR_EXPIRATION = "expiration";

    private final CalculatorType type;
    private final Clock clock;
    private final ContextPassingExecutor executor;
    private final MessagingProvider messagingProvider;
    private final String startTopicName;
    private final String abortTopicName;
    private final String dataChangeNotificationTopicName;

    public CalculatorMessagingService(
        final CalculatorType type,
        final Clock clock,
        final ContextPassingExecutor executor,
        final MessagingProvider messagingProvider,
        final String startTopicName,
        final String abortTopicName,
        String dataChangeNotificationTopicName
    ) {
        this.type = type;
        this.clock = clock;
        this.executor = executor;
        this.messagingProvider = messagingProvider;
        this.startTopicName = startTopicName;
        this.abortTopicName = abortTopicName;
        this.dataChangeNotificationTopicName = dataChangeNotificationTopicName;
    }

    @Override
    public CalculatorType getType() {
        return type;
    }

    /**
     * The expiration travels as a message attribute; receivers ignore the message once that much
     * time has passed since it was sent.
     */
    public CompletableFuture<Void> start(
        CalculationJobExecutionReference reference,
        Duration expiration
    ) {

        return publish(startTopicName, reference, expiration);
    }

    public CompletableFuture<Void> abort(
        CalculationJobExecutionReference reference,
        Duration expiration
    ) {

        return publish(abortTopicName, reference, expiration);
    }

    public CalculatorMessagingService listen(
        final MessageListener listener,
        final Valve valve
    ) {

        log.info("Start/Abort message listener registered - [Type:{}] - {}", type, listener);

        // Only the start subscription is gated by the given valve; the abort subscription uses
        // another subscribe overload with an empty optional.
        messagingProvider.subscribe(
            startTopicName,
            envelope -> onMessage(listener::onStart, envelope),
            valve
        );

        messagingProvider.subscribe(
            abortTopicName,
            Optional.empty(),
            envelope -> onMessage(listener::onAbort, envelope)
        );

        return this;
    }

    public CalculatorMessagingService listen(
        final DataChangeNotificationListener listener
    ) {

        log.info("Notification message listener registered - [Type:{}] - {}", type, listener);

        messagingProvider.subscribe(
            dataChangeNotificationTopicName,
            envelope -> CompletableFutures.supplyAsync(() -> listener.onNotifications(CalculationJobDataChangeMessagingRecorder.toNotifications(envelope.getContent())), executor)
                .thenComposeAsync(Function.identity(), executor)
                .exceptionally(exception -> {
                    log.error("Notification Message handling failed - [Type:{}]", type, exception);
                    return ACKNOWLEDGE;
                })
                .thenComposeAsync(acknowledge -> (Boolean.TRUE.equals(acknowledge) ? envelope.acknowledge() : envelope.reject())
                        .thenAccept(none -> log.trace("Notification Message handling completed - [Type:{}, Acknowledged:{}]", type, acknowledge)),
                    executor)
        );

        return this;
    }

    /**
     * Shared by start and abort. A failed publish future is logged and turned into normal
     * completion with null, so callers do not see publish errors.
     */
    private CompletableFuture<Void> publish(
        String topic,
        CalculationJobExecutionReference reference,
        Duration expiration
    ) {

        return messagingProvider.publish(topic, createMessage(type.getValue(), reference, expiration))
            .thenAccept(none -> log.debug("Message published successfully - [Topic: {}] - {}", topic, reference))
            .exceptionally(exception -> {
                log.error("Failed to publish message - [Topic: {}] - {}", topic, reference, exception);
                return null;
            });
    }

    /**
     * Handles one start or abort envelope, in this order. Messages without content, attributes or
     * an expiration attribute are acknowledged. Expired messages are acknowledged and dropped.
     * Messages for another calculator type are rejected. Only then is the body parsed and passed
     * to function.
     */
    private CompletableFuture<Void> onMessage(
        final Function<CalculationJobExecutionReference, CompletableFuture<Boolean>> function,
        MessageEnvelope envelope
    ) {

        // The outer supply produces a future of a future; the final compose with identity flattens
        // it so the caller waits until the acknowledge or reject finishes.
        return CompletableFutures.supplyAsync(
            () -> {
                Instant now = Instant.now(clock);
                if (envelope.getContent() == null || envelope.getContent().getAttributes() == null
                    || envelope.getContent().getAttributes().isEmpty()
                    || envelope.getContent().getAttributes().get(ATTR_EXPIRATION) == null) {
                    return envelope.acknowledge()
                        .thenAccept(none -> log.debug("CalculationJobExecutionReference message content or attributes not present"));
                }
                // The attribute holds the Duration text written by createMessage, such as PT30S.
                final Duration expiration = Duration.parse(envelope.getContent().getAttributes().get(ATTR_EXPIRATION));
                // Example: a message sent at 10:00:00 with PT30S is acknowledged without calling
                // function at 10:00:31. At exactly 10:00:30 it is still handled, because isBefore
                // is strict.
                if (envelope.getSentAt().plus(expiration).isBefore(Instant.now(clock))) {
                    return envelope
                        .acknowledge()
                        .thenAccept(none -> log.debug("CalculationJobExecutionReference message is expired [Now:{} , SentAt:{}, Expiration:{}]", now, envelope.getSentAt(), expiration));
                }

                // A missing calc-type attribute yields null, which never equals the type value, so
                // such messages are rejected as well.
                String envelopeCalculatorType = envelope.getContent().getAttributes().get(ATTR_CALCULATOR_TYPE);
                if (!type.getValue().equals(envelopeCalculatorType)) {
                    return envelope
                        .reject()
                        .thenAccept(none -> log.error("Received message for wrong calculator type [Expected:{} , Actual:{}]", type, envelopeCalculatorType));
                }
                // fromJson returns null for a null or blank body. The check below turns that null
                // into a MessagingException, so the failure path logs it and acknowledges the
                // message.
                CalculationJobExecutionReference reference = JsonUtils.fromJson(envelope.getContent().getBody(), CalculationJobExecutionReference.class);

                return CompletableFutures.supplyAsync(() -> {
                        if (reference == null) {
                            throw new MessagingException("Message handling failed due to null CalculationJobExecutionReference");
                        }

                        return reference;
                    }, executor)
                    .thenComposeAsync(function, executor)
                    .exceptionally(exception -> {
                        log.error("Message handling failed - [Type:{}] - {}", type, reference, exception);
                        return ACKNOWLEDGE;
                    })
                    .thenComposeAsync(acknowledge -> (Boolean.TRUE.equals(acknowledge) ? envelope.acknowledge() : envelope.reject())
                            .thenAccept(none -> log.debug("Message handling completed - [Type:{}, MessageType:{}, Acknowledged:{}] - {}", type, envelopeCalculatorType, acknowledge, reference)),
                        executor);
            },
            executor).thenComposeAsync(Function.identity(), executor);
    }

    /**
     * The attributes set here are the ones onMessage checks, and the expiration is written with
     * Duration.toString so that Duration.parse reads it back.
     */
    static Message createMessage(String calculatorType, CalculationJobExecutionReference reference, Duration expiration) {
        return new Message(JsonUtils.toJson(reference), MEDIA_TYPE)
            .withAttribute(ATTR_EXPIRATION, expiration.toString())
            .withAttribute(ATTR_CALCULATOR_TYPE, calculatorType);
    }

    /**
     * A future resolving to true acknowledges the message, false rejects it, and an exceptional
     * future is logged and acknowledged.
     */
    public interface MessageListener {

        CompletableFuture<Boolean> onStart(
            final CalculationJobExecutionReference reference);

        CompletableFuture<Boolean> onAbort(
            final CalculationJobExecutionReference reference);

    }

    /**
     * Uses the same acknowledge and reject contract as MessageListener.
     */
    public interface DataChangeNotificationListener {

        CompletableFuture<Boolean> onNotifications(final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> notifications);

    }

}
