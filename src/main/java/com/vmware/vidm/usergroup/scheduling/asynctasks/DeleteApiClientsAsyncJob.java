/*
 * Deletes a tenant's API clients not yet recorded as deleted: with desired {a, b, c} and already
 * deleted {a}, only b and c go to deleteClients, and the result is "Success" once every batch
 * finishes.
 */
package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.vmware.vidm.usergroup.model.TenantResources;

import java.util.HashSet;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;

/**
 * Async Job to delete API clients of a tenant.
 *
 */
public class DeleteApiClientsAsyncJob extends AbstractDeleteTenantResourcesJob {

	@Override
	protected CompletableFuture<String> deleteTenantResources(
			TenantResources desiredDeletables, TenantResources alreadyDeleted) {
		return this.deleteClients(
				new HashSet<>(CollectionUtils.subtract(desiredDeletables.getClientIds(), alreadyDeleted.getClientIds())), alreadyDeleted
		).thenApply(unused -> "Success");
	}

}
