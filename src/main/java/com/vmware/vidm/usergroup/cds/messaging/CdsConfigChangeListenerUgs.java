/*
 * Receives CDS change messages, parses each body into a CdsChangeEvent and hands it to every
 * registered change processor, then acknowledges the message itself. Parsing and processing run on
 * the config-change executor, and acknowledging is chained after them. A final stage on the same
 * executor logs any failure and completes with null, so the caller never sees an exception.
 */
package com.vmware.vidm.usergroup.cds.messaging;

import static com.vmware.vidm.usergroup.config.ConfigChangeBeanConfiguration.CONFIG_CHANGE_EXECUTOR;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.config.CdsChangeEvent;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CdsConfigChangeListenerUgs implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(CdsConfigChangeListenerUgs.class);

    /**
     * All CdsConfigChangeProcessor beans, called one after another in list order for each event.
     */
    private final List<CdsConfigChangeProcessor> configChangeProcessors;
    private final ObjectMapper objectMapper;
    private final ContextPassingExecutor executor;

    @Autowired
    public CdsConfigChangeListenerUgs(final List<CdsConfigChangeProcessor> configChangeProcessors,
                                      final ObjectMapper objectMapper,
                                      @Qualifier(CONFIG_CHANGE_EXECUTOR) final ContextPassingExecutor executor) {
        this.configChangeProcessors = configChangeProcessors;
        this.objectMapper = objectMapper;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Void> onMessage(MessageEnvelope messageEnvelope) {
        // If processMessage or a processor throws, the thenCompose stage is skipped, so the
        // message is not acknowledged and the failure only reaches the log below.
        return CompletableFuture
                .supplyAsync(() -> processMessage(messageEnvelope), executor)
                .thenCompose(envelope -> {
                    log.info("Acknowledging message with id: {}", messageEnvelope.getMessageId());
                    return envelope.acknowledge();
                })
                .handleAsync((envelope, ex) -> {
                    if (ex != null) {
                        log.error("Failed to refresh the config change event", ExceptionUtils.cleanse(ex));
                    }
                    return null;
                }, executor);
    }

    /**
     * Returns the envelope it was given so the next stage can acknowledge it.
     */
    private MessageEnvelope processMessage(final MessageEnvelope messageEnvelope) {
        log.info("Received message on CDS topic with ID: {}", messageEnvelope.getMessageId());

        Message message = messageEnvelope.getContent();
        // Messages of any other type are logged and still returned, so they are acknowledged
        // without processing.
        if ("vmware.vidm.messaging.cds.change.event".equals(message.getType())) {
            // A body that fails to parse gives an empty Optional, so no processor runs, yet the
            // message is still acknowledged.
            parseCdsChangeEvent(message).ifPresent(this::consume);
        } else {
            log.info("Discarded event because the is type is {}", message.getType());
        }

        return messageEnvelope;
    }

    private void consume(final CdsChangeEvent cdsChangeEvent) {

        log.info("Processing config refresh for tenant [{}] for [{}] ",
                cdsChangeEvent.getTenantId(),
                cdsChangeEvent.getName());

        // An exception from one processor stops the loop, so later processors miss the event.
        configChangeProcessors.forEach(cdsConfigChangeProcessor -> {
            log.info("Calling out change processor {}", cdsConfigChangeProcessor.getClass());
            cdsConfigChangeProcessor.accept(cdsChangeEvent);
        });
    }

    @Override
    public boolean isAutoAcknowledge() {
        // False because onMessage acknowledges only after processing succeeds.
        return false;
    }

    private Optional<CdsChangeEvent> parseCdsChangeEvent(final Message message) {
        // Stays null when readValue throws an IOException, which Optional.ofNullable then turns
        // into an empty result.
        CdsChangeEvent cdsChangeEvent = null;
        try {
            cdsChangeEvent = objectMapper.readValue(message.getBody(), CdsChangeEvent.class);
        } catch (IOException e) {
            log.error("Could not parse to CdsChangeEvent. Returning null..", e);
        }

        return Optional.ofNullable(cdsChangeEvent);
    }
}
