/*
 * Subscribes the user group listener to its topic after startup and destroys the messaging
 * provider on shutdown. The subscription is deferred by a configurable delay, 60000 ms by default,
 * and runs on the business operations executor. initialize does not wait for it, so bean creation
 * completes before the subscription exists. Shutdown blocks on the provider's destroy future with
 * a bounded wait.
 */
package com.vmware.vidm.token.listener;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.MessagingProvider;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserGroupMessageSubscriber {

    private static final Logger log = LoggerFactory.getLogger(UserGroupMessageSubscriber.class);

    private final MessagingProvider messagingProvider;
    private final UserGroupMessageListener userGroupMessageListener;
    private final ContextPassingExecutor executor;

    /**
     * Read in milliseconds, because the DelayedExecutor below is built with TimeUnit.MILLISECONDS.
     */
    @Value("${token.add.subscriber.init.delay:60000}")
    private long subscriberInitDelay;

    @Value("${usergroup.sqs.topic.name:UGS-UserGroup-Events}")
    private String userGroupEventsTopicName;

    public UserGroupMessageSubscriber(MessagingProvider messagingProvider,
            UserGroupMessageListener userGroupMessageListener,
            @Qualifier("businessOperationsExecutorToken") ContextPassingExecutor executor) {
        this.messagingProvider = messagingProvider;
        this.userGroupMessageListener = userGroupMessageListener;
        this.executor = executor;
    }

    @PostConstruct
    public void initialize() {
        log.info("Subscribing to '{}' SNS topic.", userGroupEventsTopicName);
        // The future from runAsync is not awaited, so initialize returns while the subscription is
        // still pending.
        DelayedExecutor delayedExecutor = new DelayedExecutor(subscriberInitDelay, TimeUnit.MILLISECONDS, executor);
        CompletableFuture.runAsync(() ->
                messagingProvider.subscribe(userGroupEventsTopicName, userGroupMessageListener), delayedExecutor)
                .whenComplete((unused, throwable) -> {
                    if (throwable == null) {
                        log.info("Subscribed to '{}' SNS topic successfully.", userGroupEventsTopicName);
                    } else {
                        String msg = String.format("Failed to subscribe to '%s' SNS topic.", userGroupEventsTopicName);
                        log.error(msg, ExceptionUtils.cleanse(throwable));
                        // The rethrown exception only fails the future returned by whenComplete,
                        // which nothing keeps, so startup continues and the error log is the only
                        // record of the failure.
                        throw new RuntimeException(msg, throwable);
                    }
                });
    }

    @PreDestroy
    public void shutdown() {
        log.info("start to shutdown TokenAddSubscriber.");
        // Passes a 5000 limit to the shared block helper so that shutdown does not wait on the
        // provider without bound.
        CompletableFutures.block(messagingProvider.destroy(), 5000L);
        log.info("completed shutdown TokenAddSubscriber");
    }
}
