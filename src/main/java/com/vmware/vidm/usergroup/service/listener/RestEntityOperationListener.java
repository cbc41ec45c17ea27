/*
 * Listener selected when usergroup.entityoperationlistener.type is rest; for any one property
 * value at most one of this and the messaging listener matches. Instead of publishing events, it
 * revokes a user's tokens through TokenGateway before the user is deleted or deactivated, and
 * passes groups, directories and group id lists through untouched. It also overrides
 * postDirectoryDelete, so in this mode directory deletion sends no calculator notification at all.
 */
package com.vmware.vidm.usergroup.service.listener;

import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.token.TokenGateway;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(
        name = "usergroup.entityoperationlistener.type",
        havingValue = "rest"
)
public class RestEntityOperationListener extends AbstractEntityOperationListener {
    private final TokenGateway tokenGateway;

    public RestEntityOperationListener(CalculationJobDataChangeNotifier calculationJobDataChangeNotifier,
                                       @Qualifier("businessOperationsExecutorUgs")
                                               ContextPassingExecutor executor,
                                       TokenGateway tokenGateway) {
        super(calculationJobDataChangeNotifier, executor);
        this.tokenGateway = tokenGateway;
    }

    @Override
    public CompletableFuture<User> preUserDelete(User user) {
        // Deletion and deactivation revoke tokens the same way; the gateway result is dropped, and
        // any failure is wrapped in EntityOperationListenerException.
        return tokenGateway.revokeTokensByUserId(user.getTenantId(), user.getId())
                .thenApply(ignored -> user)
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }

    @Override
    public CompletableFuture<User> preUserDeactivate(User user) {
        return tokenGateway.revokeTokensByUserId(user.getTenantId(), user.getId())
                .thenApply(ignored -> user)
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }

    @Override
    public CompletableFuture<Group> preGroupDelete(Group group) {
        return CompletableFuture.completedFuture(group);
    }

    @Override
    public CompletableFuture<Directory> preDirectoryDelete(Directory directory) {
        return CompletableFuture.completedFuture(directory);
    }

    /**
     * Replaces the base behaviour, which would send both the evaluation and the DIRECTORY_DELETE
     * notifications, with a shared future that is already complete.
     */
    @Override
    public CompletableFuture<Void> postDirectoryDelete(Directory directory) {
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    @Override
    public CompletableFuture<List<UUID>> preBulkUsersDelete(String tenantId, List<UUID> ids) {
        // Starts one revocation per id, maps each back to its id, and combines them with
        // CompletableFutures.allOf into a single future of the id list; if that combined future
        // fails, the error is wrapped as in preUserDelete.
        return CompletableFutures.allOf(ids.stream()
                .map(id -> tokenGateway.revokeTokensByUserId(tenantId, id).thenApply(ignored -> id))
                .collect(Collectors.toList()))
                .exceptionally(e -> {
                    throw new EntityOperationListenerException(e);
                });
    }

    @Override
    public CompletableFuture<List<UUID>> preBulkGroupsDelete(String tenantId, List<UUID> ids) {
        return CompletableFuture.completedFuture(ids);
    }
}
