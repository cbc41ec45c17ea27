/*
 * Deletes one directory's entities for a task whose object id is the directory id.
 * executeAsyncTask parses that id and delegates to the static deleteDirectory, which
 * AbstractDeleteTenantResourcesJob also calls after removing a directory through the broker
 * service. deleteDirectory looks the directory up, pending-delete ones included, and deletes it
 * only when it is marked for deletion; otherwise it completes with a success message.
 */
package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.service.DirectoryDeletionService;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Async job to actually delete a directory in the background
 *
 */
public class DeleteDirectoryAsyncJob extends AbstractAsyncQuartzJob {

	private static final Logger log = LoggerFactory.getLogger(DeleteDirectoryAsyncJob.class);

	@Autowired
	@VisibleForTesting
	public DirectoryDeletionService directoryDeletionService;


	@Override
	@Autowired
	@VisibleForTesting
	public void setAsyncTaskService(final AsyncTaskService taskService) {
		this.asyncTaskService = taskService;
	}

	@Override
	@Autowired
	@VisibleForTesting
	public void setAuditService(final AuditService auditService) {
		this.auditService = auditService;
	}

	@Override
	protected CompletableFuture<String> executeAsyncTask(
			final UUID taskReference, final String tenantId, final String objectId) {
		// A malformed object id throws here, before any future is created, and the base job
		// handles it as a business-logic failure.
		final UUID directoryId = UUID.fromString(objectId);
		return DeleteDirectoryAsyncJob.deleteDirectory(directoryDeletionService, tenantId, taskReference, directoryId);
	}

	/**
	 * Deletes a directory, given scope, task-reference, and directory presumed marked-for-deletion
	 */
	public static CompletableFuture<String> deleteDirectory(
			final DirectoryDeletionService directoryDeletionService,
			final String tenantId, final UUID taskReference, final UUID directoryId) {
		// Given to deleteDirectoryEntities as its abort check; because it is constantly false,
		// that check never ends the deletion early.
		final Supplier<Boolean> isAborted = () -> false; //this supplier returns false continuously

		// First compose step: get the directory if deletable
		return getDirectoryForDeletion(directoryDeletionService, tenantId, taskReference, directoryId)
				.thenCompose(directoryOpt -> {
					if (directoryOpt.isPresent()) {
						// If there is a directory to delete - delete it.
						return directoryDeletionService.deleteDirectoryEntities(
								directoryOpt.get(), true, true, isAborted
						).thenApply(unused -> "Success");
					} else {
						// If no such directory exists to be deleted, this effectively disables retries
						return CompletableFuture.completedFuture("Success: Directory not deletable or already deleted");
					}
				});
	}

	/**
	 * Returns the directory only when it exists and is marked for deletion. An unmarked directory
	 * is logged and treated like a missing one, so deleteDirectory reports success without
	 * deleting it, and the base job records success instead of rescheduling.
	 */
	private static CompletableFuture<Optional<Directory>> getDirectoryForDeletion(
			final DirectoryDeletionService directoryDeletionService,
			final String tenantId, final UUID taskReference, final UUID directoryId) {
		return directoryDeletionService.getIncludingPendingDelete(tenantId, directoryId).thenApply(directoryOpt -> {
			if (!directoryOpt.isPresent()) {
				return Optional.<Directory> empty();
			}
			if (!directoryOpt.get().isMarkedForDeletion()) {
				log.warn("Directory {} is not marked for deletion in task {}", directoryId, taskReference);
				return Optional.<Directory> empty();
			}

			log.info("Directory {} found, beginning deletion in task {}", directoryId, taskReference);
			return directoryOpt;
		});
	}
}
