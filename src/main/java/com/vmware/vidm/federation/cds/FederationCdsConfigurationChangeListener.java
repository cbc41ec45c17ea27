/*
 * Receives messages from the CDS change-events subscription and passes each change event to
 * consumers that providers register at startup. Each message is handled on the business-operations
 * executor. Messages of the CDS change event type are parsed with a shared Jackson mapper, logged
 * and passed to every consumer in registration order, while other types and unparseable bodies are
 * dropped. Failures are logged, and the returned future completes normally either way.
 */
package com.vmware.vidm.federation.cds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.config.CdsChangeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class FederationCdsConfigurationChangeListener implements MessageListener {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Consumers are called in the order they were added; duplicates are not filtered, so
     * registering twice gives two calls per event.
     */
    private List<Consumer<CdsChangeEvent>> cdsChangeEventConsumers = new ArrayList<>();

    private final Executor executor;

    @Autowired
    public FederationCdsConfigurationChangeListener(
            @Qualifier("businessOperationsExecutorFederation")
            ContextPassingExecutor executor) {
        this.executor = executor;
    }


    @Override
    public CompletableFuture<Void> onMessage(MessageEnvelope messageEnvelope) {
        return CompletableFuture.supplyAsync(() -> {
            log.debug("Received a message from cds change events topic");
            final Message message =
                    messageEnvelope.getContent();

            if ("vmware.vidm.messaging.cds.change.event".equals(message.getType())) {
                final CdsChangeEvent cdsChangeEvent = parseCdsChangeEvent(message);
                if (cdsChangeEvent == null) {
                    // Exception was logged within the parseCdsChangeEvent function above.
                    // Message is dropped.
                    return null;
                }
                log.info("CDS Notification - [Service:{}, TenantId: {}, Name: {}, MediaType:{}]",
                        cdsChangeEvent.getService(),
                        cdsChangeEvent.getTenantId(),
                        cdsChangeEvent.getName(),
                        cdsChangeEvent.getMediaType());

                processCdsChangeEvent(cdsChangeEvent);
            }

            // The envelope is discarded by the empty thenAccept below, which only adapts the
            // result to CompletableFuture<Void>.
            return messageEnvelope;
        }, executor).thenAccept(envelope -> {
        }).exceptionally(e -> {
            // Any exception, including one thrown by a consumer, is logged and becomes a normal
            // null completion, so one bad message never fails the returned future.
            log.error("Failed to process CDS change event message"
                    , e);
            return null;
        });
    }

    public boolean isEmpty() {
        return cdsChangeEventConsumers.isEmpty();
    }

    public void registerConsumer(Consumer<CdsChangeEvent> cdsChangeEventConsumer) {
        this.cdsChangeEventConsumers.add(cdsChangeEventConsumer);
    }

    /**
     * Passes a cds change event to every registered consumer.
     */
    private void processCdsChangeEvent(final CdsChangeEvent cdsChangeEvent) {
        // A consumer that throws ends the loop, so later consumers miss that event; the error
        // reaches the exceptionally handler in onMessage.
        cdsChangeEventConsumers.stream().forEach(cdsChangeEventConsumer ->
                cdsChangeEventConsumer.accept(cdsChangeEvent)
        );
    }

    private CdsChangeEvent parseCdsChangeEvent(final Message message) {
        CdsChangeEvent cdsChangeEvent = null;
        try {
            // Leaves null on IOException, which onMessage treats as a dropped message.
            cdsChangeEvent = objectMapper.readValue(message.getBody(), CdsChangeEvent.class);
        } catch (IOException e) {
            log.error("Unable to parse the message to CdsChangeEvent", e);
        }

        return cdsChangeEvent;
    }

}
