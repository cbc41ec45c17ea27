/*
 * Attaches the user-group event listener to a messaging topic at startup and releases the
 * messaging provider at shutdown. After construction it initialises the provider and then
 * subscribes the listener to the configured topic, UGS-UserGroup-Events by default. The bean is
 * lazy, so this happens only when it is first needed.
 */
package com.vmware.vidm.accesscontrol.usergroup;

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
public class UserGroupMessageProcessor{
    private static final Logger log = LoggerFactory.getLogger(UserGroupMessageProcessor.class);

    @Value("${usergroup.event.processing.topic.name:UGS-UserGroup-Events}")
    private String userGroupEventsTopicName;

    private final MessagingProvider messagingProvider;
    private final UserGroupMessageListener userGroupMessageListener;

    public UserGroupMessageProcessor(final UserGroupMessageListener userGroupMessageListener,
                                     @Qualifier("acs_messaging_provider") final MessagingProvider messagingProvider) {
        this.messagingProvider = messagingProvider;
        this.userGroupMessageListener = userGroupMessageListener;
    }

    @PostConstruct
    public void initialize() {
        log.info("Initializing UGS message listener");
        // Startup does not wait for this chain: the next log line runs as soon as the steps are
        // started, and a failure in init or subscribe shows up only through the error log.
        messagingProvider.init()
                .thenCompose(v -> messagingProvider.subscribe(userGroupEventsTopicName, userGroupMessageListener))
                .exceptionally(e -> {
                    log.error("Messaging listener cannot be attached to {}", userGroupEventsTopicName,
                            ExceptionUtils.cleanse(e));
                    throw new RuntimeException("Failed to create subscriber for {}" + userGroupEventsTopicName);
                });
        log.info("Initialized UGS message provider");
    }

    @PreDestroy
    public void shutdown() {
        log.info("start to shutdown UGSMessageProcessor.");
        // Waits for destroy to finish, with a 5000 ms limit passed to CompletableFutures.block.
        CompletableFutures.block(this.messagingProvider.destroy(), 5000L);
        log.info("completed shutdown UGSMessageProcessor");
    }
}
