/*
 * Attaches the client delete listener to its topic when the bean is created and releases the
 * messaging provider when the bean is destroyed. Because the bean is lazy, this happens only once
 * something first asks Spring for it. Subscription is chained after the provider's init future,
 * and a failure at either step is logged with the topic name.
 */
package com.vmware.vidm.accesscontrol.async;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.MessagingProvider;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class OAuth2ClientDeleteEventsProcessor {
    private static final Logger log = LoggerFactory.getLogger(com.vmware.vidm.accesscontrol.async.OAuth2ClientDeleteEventsProcessor.class);

    /**
     * Topic name, which defaults to OAuth2Client-Delete-Events when the property is unset.
     */
    @Value("${oauth2client.delete.processing.topic.name:OAuth2Client-Delete-Events}")
    private String oAuth2ClientDeleteEventsTopic;
    private final MessagingProvider messagingProvider;
    private final OAuth2ClientDeleteEventListener oAuth2ClientDeleteEventListener;

    public OAuth2ClientDeleteEventsProcessor(OAuth2ClientDeleteEventListener oAuth2ClientDeleteEventListener,
                                             @Qualifier("acs_messaging_provider_for_saas") MessagingProvider messagingProvider) {
        this.messagingProvider = messagingProvider;
        this.oAuth2ClientDeleteEventListener = oAuth2ClientDeleteEventListener;
    }

    @PostConstruct
    public void initialize() {
        log.info("Initializing OAuth2ClientDeleteEvents message listener");
        // The chain runs asynchronously; initialize returns, and logs that it finished, without
        // waiting for the subscription to complete.
        messagingProvider.init()
                .thenCompose(result -> messagingProvider.subscribe(oAuth2ClientDeleteEventsTopic, oAuth2ClientDeleteEventListener))
                .exceptionally(e -> {
                    log.error("Messaging listener cannot be attached to {}", oAuth2ClientDeleteEventsTopic,
                            ExceptionUtils.cleanse(e));
                    throw new RuntimeException("Failed to create subscriber for {}" + oAuth2ClientDeleteEventsTopic);
                });
        log.info("Initialized OAuth2ClientDeleteEvents message provider");
    }

    @PreDestroy
    public void shutdown() {
        log.info("start to shutdown OAuth2ClientDeleteEventsProcessor.");
        // Waits on the provider's destroy future before returning, passing 5000L to block as its
        // bound.
        CompletableFutures.block(messagingProvider.destroy(), 5000L);
        log.info("completed shutdown OAuth2ClientDeleteEventsProcessor");
    }
}
