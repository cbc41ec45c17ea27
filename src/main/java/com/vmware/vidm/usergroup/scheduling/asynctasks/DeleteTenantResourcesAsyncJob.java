/*
 * Deletes the tenant resources not yet recorded as deleted, in a fixed order: identity providers,
 * then clients, then API tokens, then directories. It reports "Success" when the last step
 * completes.
 */
package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.vmware.vidm.usergroup.model.TenantResources;

import java.util.HashSet;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;

public class DeleteTenantResourcesAsyncJob extends AbstractDeleteTenantResourcesJob {
    @Override
    protected CompletableFuture<String> deleteTenantResources(final TenantResources desiredDeletables,
                                                              final TenantResources alreadyDeleted) {

        // Each thenCompose step starts only after the previous future completes. If one fails, the
        // later steps are skipped and the failure reaches the returned future. Each id set is
        // desired minus already deleted, as a HashSet.
        return deleteIdps(new HashSet<>(CollectionUtils.subtract(desiredDeletables.getIdpIds(),
                                        alreadyDeleted.getIdpIds())), alreadyDeleted).
                thenCompose(ignored -> deleteClients(new HashSet<>(CollectionUtils.subtract(desiredDeletables.getClientIds(),
                                        alreadyDeleted.getClientIds())), alreadyDeleted))
                .thenCompose(ignored -> deleteApiTokens(new HashSet<>(CollectionUtils.subtract(desiredDeletables.getTokenIds(),
                                        alreadyDeleted.getTokenIds())), alreadyDeleted))
                .thenCompose(ignored -> deleteDirectories(new HashSet<>(CollectionUtils.subtract(desiredDeletables.getDirectoryIds(),
                                        alreadyDeleted.getDirectoryIds())), alreadyDeleted))
                .thenApply(ignored -> "Success");
    }
}
