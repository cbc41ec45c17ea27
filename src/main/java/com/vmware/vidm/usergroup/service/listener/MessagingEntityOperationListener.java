/*
 * Default listener bean: Spring creates it when usergroup.entityoperationlistener.type is
 * messaging or unset. Before a user delete or deactivation, a group delete, a bulk delete or a
 * directory delete, it publishes an event through EventPublishingService and then completes with
 * the entity or id list it was given, so the caller can continue with the same object. Post hooks
 * and calculator notifications are inherited unchanged from AbstractEntityOperationListener.
 */
package com.vmware.vidm.usergroup.service.listener;

import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.service.events.EventAction;
import com.vmware.vidm.usergroup.service.events.EventEntityType;
import com.vmware.vidm.usergroup.service.events.EventPublishingService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(
        name = "usergroup.entityoperationlistener.type",
        havingValue = "messaging",
        matchIfMissing = true
)
public class MessagingEntityOperationListener extends AbstractEntityOperationListener {
    private final EventPublishingService eventPublishingService;

    /**
     * The executor comes from the bean qualified businessOperationsExecutorUgs and is passed up,
     * where the base class runs its queued calculator notifications on it.
     */
    public MessagingEntityOperationListener(CalculationJobDataChangeNotifier calculationJobDataChangeNotifier,
                                            @Qualifier("businessOperationsExecutorUgs")
                                                    ContextPassingExecutor executor,
                                            EventPublishingService eventPublishingService) {
        super(calculationJobDataChangeNotifier, executor);
        this.eventPublishingService = eventPublishingService;
    }

    @Override
    public CompletableFuture<User> preUserDelete(User user) {
        // thenApply discards the publisher's result and passes the user through; exceptionally
        // turns any failure, whether from publishing or from that step, into an
        // EntityOperationListenerException, so the returned future still fails and callers find
        // that exception as the cause on join or get.
        return eventPublishingService.publishEventForUserGroup(user.getTenantId(), EventEntityType.USER, user.getId(),
                                                               EventAction.DELETE)
                .thenApply(ignored -> user)
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }

    @Override
    public CompletableFuture<User> preUserDeactivate(User user) {
        // Same chain as preUserDelete, differing only in the DISABLE action.
        return eventPublishingService.publishEventForUserGroup(user.getTenantId(), EventEntityType.USER, user.getId(),
                                                               EventAction.DISABLE)
                .thenApply(ignored -> user)
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }

    @Override
    public CompletableFuture<Group> preGroupDelete(Group group) {
        return eventPublishingService.publishEventForUserGroup(group.getTenantId(), EventEntityType.GROUP, group.getId(),
                                                               EventAction.DELETE)
                .thenApply(ignored -> group)
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }

    @Override
    public CompletableFuture<List<UUID>> preBulkUsersDelete(String tenantId, List<UUID> ids) {
        // One bulk event covers the whole list instead of one event per id, and the same list
        // instance is returned on success.
        return eventPublishingService.publishBulkEventForUserGroup(tenantId, EventEntityType.USER, ids,
                                                                 EventAction.DELETE)
                .thenApply(ignored -> ids)
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }

    @Override
    public CompletableFuture<List<UUID>> preBulkGroupsDelete(String tenantId, List<UUID> ids) {
        return eventPublishingService.publishBulkEventForUserGroup(tenantId, EventEntityType.GROUP, ids,
                                                                 EventAction.DELETE)
                .thenApply(ignored -> ids)
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }

    @Override
    public CompletableFuture<Directory> preDirectoryDelete(Directory directory) {
        // Directories use their own publish method, which takes only the tenant id, directory id
        // and action, with no entity type.
        return eventPublishingService
                .publishEventForDirectory(directory.getTenantId(), directory.getId(), EventAction.DELETE)
                .thenApply(ignored -> directory)
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }
}
