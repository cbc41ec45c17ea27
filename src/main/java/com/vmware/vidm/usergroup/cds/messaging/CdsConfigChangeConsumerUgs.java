/*
 * Subscribes the change listener to the CDS change-events topic once the bean is built. Startup
 * calls initialize, which starts the messaging provider. Only after the provider's init future
 * completes does it subscribe, using a selector built from the two service names. A failed init or
 * subscribe is logged and swallowed, so the returned future still completes normally and nothing
 * retries.
 */
package com.vmware.vidm.usergroup.cds.messaging;

import static com.vmware.vidm.usergroup.cds.constants.ServiceNames.USER_GROUP;
import static com.vmware.vidm.usergroup.cds.constants.ServiceNames.VIDM;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.MessageListener;
import com.vmware.vidm.common.messaging.MessageSelector;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.SelectorRule;

import jakarta.annotation.PostConstruct;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CdsConfigChangeConsumerUgs {

    private static final Logger log = LoggerFactory.getLogger(CdsConfigChangeConsumerUgs.class);

    public static final String SERVICE = "service";
    public static final String CDS_CHANGE_EVENTS_TOPIC = "cds-change-events";

    private final MessageListener messageListener;

    private final MessagingProvider messagingProvider;

    /**
     * Selector rule keyed on the service property and listing both service names, so messages for
     * either service reach the listener.
     */
    private final MessageSelector messageSelector = new MessageSelector(new SelectorRule[]{
            new SelectorRule(SERVICE, new String[]{VIDM, USER_GROUP})});

    @Autowired
    public CdsConfigChangeConsumerUgs(final MessagingProvider messagingProvider,
                                      final CdsConfigChangeListenerUgs cdsConfigChangeListenerUgs) {
        this.messagingProvider = messagingProvider;
        this.messageListener = cdsConfigChangeListenerUgs;
    }

    @PostConstruct
    public CompletableFuture<Void> initialize() {
        return initializeMessagingProvider();
    }

    private CompletableFuture<Void> initializeMessagingProvider() {
        log.info("Initializing Messaging provider for CDS");
        return messagingProvider.init()
                .thenAccept(provider -> {
                    messagingProvider.subscribe(CDS_CHANGE_EVENTS_TOPIC, Optional.of(messageSelector), messageListener);
                    log.info("Listening to topic: [{}]", CDS_CHANGE_EVENTS_TOPIC);
                })
                .exceptionally(e -> {
                    log.error("Failed to create a subscriber for {}", CDS_CHANGE_EVENTS_TOPIC, ExceptionUtils.cleanseTop(e));
                    return null;
                });
    }

}
