/*
 * Subscribes to the CDS change-events topic and, for each change notification, refreshes or clears
 * the matching entry in one of three local caches: global config items, global flags or tenant
 * config items. Setup runs in two steps. The constructor builds the listener, and initialize, run
 * after construction, starts the messaging provider and subscribes that listener with a selector
 * on the service attribute. Each message is parsed and dispatched on the injected executor, and it
 * is acknowledged explicitly only when processing succeeds. A failure is logged and swallowed, so
 * the returned future still completes normally. Without a messaging provider nothing is
 * subscribed.
 */
package com.vmware.vidm.accesscontrol.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.exceptions.CDSChangeEventParseException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.messaging.MessageSelector;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.SelectorRule;
import com.vmware.vidm.config.CdsChangeEvent;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Listens on ConfigService push notifications and refreshes the affected config items in the
 * local caches.
 *
 */
@Component
@Lazy
public class CDSMessageProcessor {
    private static final Logger log = LoggerFactory.getLogger(CDSMessageProcessor.class);
    private static final String CDS_CHANGE_EVENTS_TOPIC = "cds-change-events";
    private static final String SERVICE_ATTRIBUTE = "service";

    private final GlobalConfigProvider globalConfigProvider;
    private final MessagingProvider messagingProvider;
    private final Executor executor;
    private final MessageListener messageListener;
    /**
     * Holds no per-message state; it only turns each message body into a CdsChangeEvent.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    private final GlobalFlagProvider globalFlagProvider;
    private final TenantConfigProvider tenantConfigProvider;

    @Autowired
    public CDSMessageProcessor(GlobalConfigProvider globalConfigProvider,
                               @Qualifier("acs_messaging_provider")
                               Optional<MessagingProvider> messagingProvider,
                               @Qualifier("businessOperationsExecutor")
                                       ContextPassingExecutor executor,
                               GlobalFlagProvider globalFlagProvider,
                               TenantConfigProvider tenantConfigProvider) {
        this.globalConfigProvider = globalConfigProvider;
        // An absent provider is stored as null, which initialize treats as the signal to skip
        // subscribing.
        this.messagingProvider = messagingProvider.orElse(null);
        this.executor = executor;
        // The listener is built before the provider fields below are assigned. This works because
        // its callbacks read those fields only when a message arrives, after construction has
        // finished.
        this.messageListener = initializeMessageListener();
        this.globalFlagProvider = globalFlagProvider;
        this.tenantConfigProvider = tenantConfigProvider;
    }

    /**
     * @return the {@link MessageListener} for the CDS change events topic
     */
    public MessageListener getMessageListener() {
        return messageListener;
    }

    @PostConstruct
    public void initialize() {
        log.info("Initializing CDS message listener");

        // No provider means no subscription, so the caches get no push refreshes from this class.
        if (messagingProvider == null) {
            return;
        }
        // Subscription is chained after init completes. The resulting future is not awaited, so
        // initialize returns while the subscription may still be pending.
        messagingProvider.init().thenCompose( ignored -> {
            // Only messages whose service attribute matches one of the two listed values are
            // delivered to the listener.
            MessageSelector messageSelector = new MessageSelector(new SelectorRule[] {
                    new SelectorRule(SERVICE_ATTRIBUTE, new String[] { "vidm", "acs" })
            });
            return messagingProvider.subscribe(CDS_CHANGE_EVENTS_TOPIC, Optional.of(messageSelector),
                                               messageListener);
        }).exceptionally(
                (e) -> {
                    // Failures from either init or subscribe end up here. The error is logged with
                    // a cleansed exception and not rethrown, which leaves the bean without a
                    // subscription.
                    log.error("Failed to create subscriber for {}", CDS_CHANGE_EVENTS_TOPIC, ExceptionUtils.cleanse(
                            e));
                    return null;
                });
        // Logged as soon as the async chain is set up, not when the subscription has completed.
        log.info("Initialized CDS message listener");

    }

    private MessageListener initializeMessageListener() {
        return new MessageListener() {

            @Override
            public boolean isAutoAcknowledge() {
                // Auto-acknowledge is off because onMessage acknowledges the envelope itself once
                // processing succeeds. A message whose processing throws is never acknowledged.
                return false;
            }

            @Override
            public CompletableFuture<Void> onMessage(MessageEnvelope messageEnvelope) {

                // Parsing and cache refresh run on the injected executor rather than on the
                // caller's thread.
                return CompletableFuture.supplyAsync(() -> {

                    Message message = messageEnvelope.getContent();
                    // Messages of any other type are passed through unchanged and still
                    // acknowledged.
                    if (!message.getType().equals("vmware.vidm.messaging.cds.change.event")) {
                        return messageEnvelope;
                    }

                    CdsChangeEvent cdsChangeEvent = null;
                    try {
                        cdsChangeEvent = objectMapper.readValue(message.getBody(), CdsChangeEvent.class);
                    } catch (IOException e) {
                        // The parse failure skips the acknowledge stage and is logged by the
                        // exceptionally handler at the end of the chain.
                        throw new CDSChangeEventParseException();
                    }
                    // An event is skipped, but still acknowledged, unless at least one of the
                    // three providers allows its name.
                    if (!requiresRefresh(cdsChangeEvent)) {
                        return messageEnvelope;
                    }
                    // The media type picks which cache is touched. For example, a tenant item
                    // event with tenant t1 and name x refreshes cache key t1:x. An unrecognised
                    // media type matches no branch, and the message is simply acknowledged.
                    if (cdsChangeEvent.getMediaType().equals("application/vnd.vmware.vidm.cds.global.item+json")) {
                        log.debug("Refreshing the Global Config cache, push notification received for type {} and name {}",
                                cdsChangeEvent.getMediaType(), cdsChangeEvent.getName());
                        globalConfigProvider.refresh(cdsChangeEvent.getName());
                    } else if (cdsChangeEvent.getMediaType().equals("application/vnd.vmware.vidm.cds.global.flag+json")) {
                        log.debug("Refreshing the Global Flag cache, push notification received for type {} and name {}",
                                cdsChangeEvent.getMediaType(), cdsChangeEvent.getName());
                        globalFlagProvider.refresh(cdsChangeEvent.getName());
                    } else if (cdsChangeEvent.getMediaType().equals("application/vnd.vmware.vidm.cds.tenant.item+json")) {
                        log.debug("Refreshing the Tenant Config cache, push notification received for type {} and name {}",
                                cdsChangeEvent.getMediaType(), cdsChangeEvent.getName());
                        tenantConfigProvider.refresh(cdsChangeEvent.getTenantId(), cdsChangeEvent.getName());
                    } else if (cdsChangeEvent.getMediaType().equals("application/vnd.vmware.vidm.cds.tenant.item.metadata+json")) {
                        log.debug("Clearing Tenant Cache for Config Metadata for {}", cdsChangeEvent.getName());
                        // Metadata changes are not tied to one key, so cached entries for every
                        // tenant are invalidated.
                        tenantConfigProvider.clearConfigMap();
                    }
                    // Returning the envelope hands it to the acknowledge stage, which also runs on
                    // the executor.
                    return messageEnvelope;
                }, executor)
                        .thenAcceptAsync(MessageEnvelope::acknowledge, executor)
                        .exceptionally(e -> {
                            // Returning null lets the future given to the messaging layer complete
                            // normally after a failure; the error is only logged, at info level.
                            Throwable cause = ExceptionUtils.cleanseTop(e);
                            log.info("Exception while getting config item notification", cause);
                            return null;
                        });
            }
        };
    }

    private boolean requiresRefresh(CdsChangeEvent cdsChangeEvent) {

        // True when any one of the three providers allows the name. It does not check that the
        // allowing provider is the one matching the event's media type.
        return (globalFlagProvider.isConfigItemAllowed(cdsChangeEvent.getName()) ||
                globalConfigProvider.isConfigItemAllowed(cdsChangeEvent.getName()) ||
                tenantConfigProvider.isConfigItemAllowed(cdsChangeEvent.getName()));

    }
}
