/*
 * Publishes change notifications for users, groups and directories to a messaging provider. The
 * public methods pick a topic, with directory events going to one topic and user and group events
 * to another, and hand off to publish. publish builds a UserGroupEvent on the injected executor,
 * encodes it as JSON and sends it to a pub-sub destination. Each call returns a future that
 * completes when the provider's publish completes, or fails after the error is logged.
 */
package com.vmware.vidm.usergroup.service.events;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.messaging.DestinationConfig;
import com.vmware.vidm.common.messaging.DistributionModel;
import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.usergroup.event.UserGroupEvent;

import io.vertx.core.json.Json;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EventPublishingService {
    private static final Logger log = LoggerFactory.getLogger(EventPublishingService.class);

    /**
     * Each topic name is passed as both name arguments of DestinationConfig when publishing.
     */
    public static final String DIRECTORY_TOPIC = "UGS-Directory-Events";
    public static final String USERGROUP_TOPIC = "UGS-UserGroup-Events";

    private MessagingProvider messagingProvider;

    private ContextPassingExecutor executor;

    @Autowired
    public EventPublishingService(@Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor,
                                  MessagingProvider messagingProvider) {
        this.executor = executor;
        this.messagingProvider = messagingProvider;
    }

    /**
     * Wraps the single id in a one-element list, so one event names one entity; unlike the bulk
     * method, there is no empty check.
     */
    public CompletableFuture<Void> publishEventForUserGroup(String tenantId,EventEntityType entity, UUID entityId, EventAction action) {
        return publish(tenantId, entity, Collections.singletonList(entityId), action, USERGROUP_TOPIC);
    }

    public CompletableFuture<Void> publishBulkEventForUserGroup(String tenantId,EventEntityType entity, List<UUID> entityIds, EventAction action) {
        // An empty id list returns an already completed future, so no event without entities is
        // sent.
        if (entityIds.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        return publish(tenantId, entity, entityIds, action, USERGROUP_TOPIC);
    }

    /**
     * The entity type is fixed to DIRECTORY and the directory topic is used, whatever the caller's
     * context.
     */
    public CompletableFuture<Void> publishEventForDirectory(String tenantId, UUID entityId, EventAction action) {
        return publish(tenantId, EventEntityType.DIRECTORY, Collections.singletonList(entityId), action, DIRECTORY_TOPIC);
    }

    private CompletableFuture<Void> publish(String tenantId, EventEntityType entity, Collection<UUID> entityIds, EventAction action, String topic) {
        log.debug("Sending notification for entity: {}, id:{}, action:{}, topic: {}", entity, entityIds, action, topic);
        // Both building the event and calling the provider run on the injected executor rather
        // than the caller's thread, and thenAccept discards the provider's result. For example,
        // tenant "t1", USER, ids [a, b] and DELETE give one message whose entity type is "USER",
        // whose action is "DELETE" and which lists both ids, sent to the user-group topic.
        return CompletableFuture
                        .supplyAsync(() -> new UserGroupEvent()
                                                    .withTenantId(tenantId)
                                                    .withEntityType(entity.name())
                                                    .withAction(action.name())
                                                    .withEntityIds(entityIds), executor)
                        .thenComposeAsync(event -> messagingProvider.publish(
                                                        new DestinationConfig(topic, topic, DistributionModel.PUB_SUB),
                                                        new Message(
                                                                    Json.encode(event),
                                                                    "application/vnd.vmware.vidm.usergroup.event+json")), executor)
                        .thenAccept(provider -> {})
                        .exceptionally(ExceptionUtils.rethrowFunction(t -> {
                            // The cleansed error is logged with the tenant and then thrown again,
                            // so the returned future still fails instead of the error being
                            // swallowed here.
                            Throwable throwable = ExceptionUtils.cleanse(t);
                            log.error("Publishing message to the messaging provider failed for tenant {}", tenantId, throwable);
                            throw throwable;
                        }));
    }
}
