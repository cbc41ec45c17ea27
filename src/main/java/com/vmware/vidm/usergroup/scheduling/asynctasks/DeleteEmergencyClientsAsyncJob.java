/*
 * Deletes a tenant's client ids, skipping those already recorded as deleted, through the inherited
 * client deletion, and reports "Success" once that finishes.
 */
package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.vmware.vidm.usergroup.model.TenantResources;

import java.util.HashSet;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;

public class DeleteEmergencyClientsAsyncJob extends AbstractDeleteTenantResourcesJob {
    @Override
    protected CompletableFuture<String> deleteTenantResources(final TenantResources desiredDeletables,
                                                              final TenantResources alreadyDeleted) {

        // CollectionUtils.subtract drops ids already deleted; for example, desired {a, b, c} minus
        // deleted {b} leaves {a, c}, copied into a HashSet.
        return deleteClients(new HashSet<>(CollectionUtils.subtract(desiredDeletables.getClientIds(),
                        alreadyDeleted.getClientIds())), alreadyDeleted)
                .thenApply(ignored -> "Success");
    }
}
