/*
 * Revokes a tenant's API tokens not yet recorded as deleted, passing the desired ids minus the
 * already-deleted ids to deleteApiTokens, and completes with "Success" after every batch finishes.
 */
package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.vmware.vidm.usergroup.model.TenantResources;

import java.util.HashSet;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;

/**
 * Async Job to delete API tokens of a tenant.
 *
 */
public class DeleteApiTokensAsyncJob extends AbstractDeleteTenantResourcesJob {

	@Override
	protected CompletableFuture<String> deleteTenantResources(
			TenantResources desiredDeletables, TenantResources alreadyDeleted) {
		return this.deleteApiTokens(
				new HashSet<>(CollectionUtils.subtract(desiredDeletables.getTokenIds(), alreadyDeleted.getTokenIds())), alreadyDeleted
		).thenApply(unused -> "Success");
	}

}
