/*
 * Base for jobs that delete a tenant's resources in resumable steps. executeAsyncTask records the
 * task id and tenant, reads the task's desired and already-deleted resource sets, and passes both
 * to the subclass's deleteTenantResources on the injected executor. The helpers each build one
 * sequential future chain for a resource kind. Each step treats a not-found error as done and
 * fails the chain on any other error. Finished ids are added to the shared alreadyDeleted set,
 * which is saved with updateIntermediateState, so a rerun of the task can start from that saved
 * state.
 */
package com.vmware.vidm.usergroup.scheduling.asynctasks;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.federation.broker.BrokerIdentityProvidersService;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.exception.TokenNotFoundException;
import com.vmware.vidm.token.operations.TokenOperations;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.model.TenantResources;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskConstants;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.service.DirectoryDeletionService;
import com.vmware.vidm.usergroup.service.broker.AsyncTaskService;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.util.AsyncJobUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract Delete Tenant Resources Async Job, with utility methods
 *
 */
public abstract class AbstractDeleteTenantResourcesJob extends AbstractAsyncQuartzJob {
	private static final Logger log = LoggerFactory.getLogger(AbstractDeleteTenantResourcesJob.class);

	/**
	 * Passed as the last argument of every revokeToken call in deleteBatchOfTokens.
	 */
	public static final boolean SHOULD_ALSO_REVOKE_REFERENCED_TOKENS_OF_API_TOKEN = true;

	/**
	 * Set from the task on each executeAsyncTask call and null before it; used as the request id,
	 * in every log line and as the key for intermediate-state updates.
	 */
	protected UUID taskReference;
	/**
	 * Tenant scope for every delete and lookup call; set alongside taskReference, so every helper
	 * must run after executeAsyncTask.
	 */
	protected String tenantId;

	/**
	 * Every step of every chain runs on this executor through thenComposeAsync, never directly on
	 * the thread that built the chain.
	 */
	protected ContextPassingExecutor executor;

	@Autowired
	@VisibleForTesting
	public BrokerIdentityProvidersService brokerIdentityProvidersService;

	@Autowired
	@VisibleForTesting
	public OAuth2ClientService oAuth2ClientService;

	@Autowired
	@VisibleForTesting
	public BrokerDirectoryService brokerDirectoryService;

	@Autowired
	@VisibleForTesting
	public DirectoryDeletionService directoryDeletionService;

	@Autowired
	@VisibleForTesting
	public TokenOperations tokenOperations;

	@Autowired
	@VisibleForTesting
	public TokenService tokenService;

	//Templatized abstract methods
	protected abstract CompletableFuture<String> deleteTenantResources(
			final TenantResources desiredDeletables, final TenantResources alreadyDeleted);

	/**
	 * Assigns the field the base executeInternal uses to mark the task running and to record its
	 * final status.
	 */
	@Override
	@Autowired
	@VisibleForTesting
	public void setAsyncTaskService(final AsyncTaskService asyncTaskService) {
		this.asyncTaskService = asyncTaskService;
	}

	@Override
	@Autowired
	@VisibleForTesting
	public void setAuditService(final AuditService auditService) {
		this.auditService = auditService;
	}

	/**
	 * Injects the executor that runs the chained steps; the qualifier selects one named bean of
	 * that type.
	 */
	@Autowired
	public void setContextPassingExecutor(
			@Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
		this.executor = executor;
	}

	@Override
	protected CompletableFuture<String> executeAsyncTask(
			final UUID taskReference, final String tenantId, final String objectId) {
		// Stored before anything else because the helpers and updateIntermediateState read these
		// fields instead of taking them as parameters.
		this.taskReference = taskReference;
		this.tenantId = tenantId;

		try {
			// The context (tenant, task id as request id, fixed executing user) is set on this
			// thread only while the chain is being built.
			RequestContextThreadLocal.set(new RequestContext()
					.withTenantId(tenantId)
					.withRequestId(this.taskReference.toString())
					.withUserId(AsyncTaskConstants.DTR_TASK_EXECUTING_USER)
			);

			// The subclass step starts only after the progress pair is read, and runs on executor;
			// if the lookup fails, deleteTenantResources is never called and the returned future
			// fails with that cause.
			return getDeleteTenantResourcesTaskStatus().thenComposeAsync(
					taskProgressPair -> deleteTenantResources(taskProgressPair.getLeft(), taskProgressPair.getRight()),
					executor
			);
		} finally {
			// Runs as soon as the future is returned, not when it completes, so the thread-local
			// never outlives this call on the calling thread.
			RequestContextThreadLocal.clear();
		}
	}

	/**
	 * Fetches the async-task with specified taskReference and extracts its progress info as a pair of Delete Tenant Resources Task Statuses:
	 * 1. The resources desired to be deleted.
	 * 2. The resources recorded as already deleted, based on the intermediate saved state of this task in case it is resuming from partial progress.
	 * @see AsyncJobUtils#getDtrJobProgress
	 */
	protected CompletableFuture<Pair<TenantResources,TenantResources>> getDeleteTenantResourcesTaskStatus() {
		// If no task exists for taskReference, Optional.get throws NoSuchElementException and the
		// future fails; the base job then records it through handleBusinessLogicFailure.
		return asyncTaskService.findTask(taskReference).thenApply(asyncTaskOptional -> {
			AsyncTask asyncTask = asyncTaskOptional.get();
			return AsyncJobUtils.getDtrJobProgress(asyncTask.getObjectDetails(), asyncTask.getIntermediateState());
		});
	}

	/**
	 * Deletes IdPs one at a time in set iteration order and resolves when all are done; a null or
	 * empty set gives an already completed future. The id is parsed inside the step, so a
	 * malformed id fails the chain only when that step is reached.
	 */
	protected CompletableFuture<Void> deleteIdps(
			final Set<String> idps, final TenantResources alreadyDeleted) {
		CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);

		if (CollectionUtils.isEmpty(idps)) return chain;

		// CompletableFuture-chain Cond. [0..*] /
		for (String idp : idps) {
			// CompletableFuture-chain Step N - to delete an IdP and log appropriately. /
			chain = chain.thenComposeAsync(ignore -> brokerIdentityProvidersService.deleteIdentityProvider(tenantId, UUID.fromString(idp))
							.exceptionally(cause -> {
								// Not-found counts as deleted, so a rerun after partial progress,
								// or an IdP removed elsewhere, does not stall the task.
								Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
								if ( causeCleansed instanceof IdentityProviderNotFoundException ) {
									log.info("Task {}: Unable to delete IdP as it is missing or already deleted - {}", taskReference, idp);
									return null;
								}
								log.error("Task {}: Failed to delete IdP {}; exception: {}", taskReference, idp, cause);
								// Throwing fails this step's future, so every later step is
								// skipped and the method's future fails with the cleansed cause.
								throw new CompletionException(null, causeCleansed); //halting the compose chain by exception.
							})
							.thenCompose(ignore2 -> {
								log.info("Task {}: Successfully deleted (or found missing) IdP {}", taskReference, idp);
								// alreadyDeleted is changed in place; because steps run strictly
								// one after another, each checkpoint saves every id finished so
								// far.
								alreadyDeleted.getIdpIds().add(idp);
								return updateIntermediateState(alreadyDeleted); //trigger progress checkpoint
							}), executor);
		} // end of CompletableFuture chain
		return chain;
	}

	/**
	 * Same sequential pattern as deleteIdps. Each step deletes the directory through the broker
	 * service, then runs DeleteDirectoryAsyncJob.deleteDirectory for what remains, and saves a
	 * checkpoint only after both.
	 */
	protected CompletableFuture<Void> deleteDirectories(
			final Set<String> directories, final TenantResources alreadyDeleted) {
		CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);

		if (CollectionUtils.isEmpty(directories)) return chain;

		// CompletableFuture-chain Cond. [0..*] /
		for (String directory : directories) {
			// Parsed while the chain is built, so a malformed id throws IllegalArgumentException
			// from this method before any directory is deleted.
			UUID directoryUUID = UUID.fromString(directory);
			// CompletableFuture-chain steps N to delete a directory and contents and log appropriately. /
			chain = chain.thenComposeAsync(ignore -> brokerDirectoryService.delete(tenantId, directoryUUID, true)
							.exceptionally(cause -> {
								Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
								// A missing directory still goes on to the entity-deletion stage,
								// which itself completes with success when nothing is left to
								// delete.
								if ( causeCleansed instanceof DirectoryNotFoundException) {
									log.info("Task {}: Unable to delete directory as it is missing or already deleted, will attempt to delete undeleted directory resources if any - {}",
											taskReference, directory);
									return null;
								}
								log.error("Task {}: Failed to delete directory {}; exception: {}",
										taskReference, directory, causeCleansed);
								throw new CompletionException(causeCleansed);   //halting the compose chain by exception.
							})
							.thenCompose(ignore2 -> DeleteDirectoryAsyncJob.deleteDirectory(directoryDeletionService, tenantId,
									taskReference, directoryUUID))
							.thenCompose(ignore3 -> {
								log.info("Task {}: Successfully deleted (or completed deletion or found missing) directory {}",
										taskReference, directory);
								// Recorded only after both stages succeed, so a failure in either
								// leaves this directory to be retried on a rerun.
								alreadyDeleted.getDirectoryIds().add(directory);
								return updateIntermediateState(alreadyDeleted);
							}), executor);
		} // end of CompletableFuture chain
		return chain;
	}

	/**
	 * Splits the ids into batches of DTR_CLIENT_BATCH_SIZE and processes the batches in order,
	 * saving progress once per batch rather than once per client.
	 */
	protected CompletableFuture<Void> deleteClients(
			final Set<String> clientIds, final TenantResources alreadyDeleted) {
		CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);

		if (CollectionUtils.isEmpty(clientIds)) return chain;

		// The set is copied to a list to give the batches a fixed order; List.copyOf throws
		// NullPointerException if any id is null.
		Iterator<List<String>> batcher = AsyncJobUtils.batchList(
				List.copyOf(clientIds), AsyncTaskConstants.DTR_CLIENT_BATCH_SIZE).iterator();
		// CompletableFuture-chain Loop NA /
        while (batcher.hasNext()) {
			List<String> nextBatch = batcher.next();
            // CompletableFuture-chain Step N delete a batch of clients and log appropriately /
            chain = chain.thenComposeAsync(ignore -> deleteBatchOfClients(nextBatch)
                            .thenCompose(ignore2 -> {
                                log.info("Task {}: Successfully deleted (or found missing) clients {}", taskReference, nextBatch);
                                // If any client in a batch fails, none of that batch is recorded;
                                // on a rerun the clients already removed take the not-found path
                                // and count as done.
                                alreadyDeleted.getClientIds().addAll(nextBatch);
                                return updateIntermediateState(alreadyDeleted);
                            }), executor);
		} //end of CompletableFuture chain

		return chain;
	}

	/**
	 * Fetches and then deletes each client in turn. Not-found from either call is absorbed, and
	 * any other error skips the rest of the batch.
	 */
	protected CompletableFuture<Void> deleteBatchOfClients(final List<String> clientIds) {
		CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
		if (CollectionUtils.isEmpty(clientIds)) return chain;

		// CompletableFuture-chain Cond. 0..* one for each client in this batch /
		for (String clientId : clientIds) {
			chain = chain.thenComposeAsync(ignore -> {
				// CompletableFuture-chain Step N-1 fetch the client, then delete it, with logging and exception handling/ignore /
				return oAuth2ClientService.getOAuth2ClientByClientId(tenantId, clientId)
						.thenCompose(oAuth2Client -> oAuth2ClientService.deleteOAuth2Client(oAuth2Client))
						.exceptionally(cause -> {
							Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
							if ( causeCleansed instanceof OAuth2ClientNotFoundException) {
								log.info("Task {}: Unable to delete client as it is missing or already deleted - {}", taskReference, clientId);
								return null;
							}
							log.error("Task {}: Failed to delete clientId {}; exception: {}", taskReference, clientId, cause);
							throw new CompletionException(null,causeCleansed);  //Breaking the compose chain
						}).thenAccept(ignore2->{});
			}, executor);
		} //end of CompletableFuture chain
		return chain;
	}

	/**
	 * Mirrors deleteClients with a fixed batch size of 10, delegating each batch to
	 * deleteBatchOfTokens and checkpointing after each batch.
	 */
	protected CompletableFuture<Void> deleteApiTokens(
			final Set<String> tokenIds, final TenantResources alreadyDeleted) {
		CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);

		if (CollectionUtils.isEmpty(tokenIds)) return chain;

		Iterator<List<String>> batcher = AsyncJobUtils.batchList(
				List.copyOf(tokenIds), 10).iterator();
		// CompletableFuture-chain Loop NA /
		while (batcher.hasNext()) {
			List<String> nextBatch = batcher.next();
			// CompletableFuture-chain Step N delete a batch of api-tokens and log appropriately /
			chain = chain.thenComposeAsync(ignore -> deleteBatchOfTokens(nextBatch)
							.thenCompose(ignore2 -> {
								log.info("Task {}: Successfully deleted (or found missing) API Tokens {}", taskReference, nextBatch);
								alreadyDeleted.getTokenIds().addAll(nextBatch);
								return updateIntermediateState(alreadyDeleted);
							}), executor);
		} //end of CompletableFuture chain

		return chain;
	}

	/**
	 * For each token, getToken runs first and its result is ignored. A TokenNotFoundException from
	 * it or from revokeToken is absorbed, and any other error skips the remaining tokens of the
	 * batch.
	 */
	protected CompletableFuture<Void> deleteBatchOfTokens(final List<String> tokenIds) {
		CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
		if (CollectionUtils.isEmpty(tokenIds)) return chain;

		// CompletableFuture-chain Cond. 0..* one for each token in this batch /
		for (String tokenId : tokenIds) {
			chain = chain.thenComposeAsync(ignore -> {
				// CompletableFuture-chain Step N-1 fetch the token, then revoke it, with logging and exception handling/ignore /
				return tokenService.getToken(tenantId, tokenId)
						.thenCompose(ignore2 -> tokenOperations.revokeToken(tenantId, tokenId, SHOULD_ALSO_REVOKE_REFERENCED_TOKENS_OF_API_TOKEN))
						.exceptionally(cause -> {
							Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
							if (causeCleansed instanceof TokenNotFoundException) {
								log.info("Task {}: Unable to delete API Token as it is missing or already deleted - {}", taskReference, tokenId);
								return null;
							}
							log.error("Task {}: Failed to delete API Token {}; exception: {}", taskReference, tokenId, cause);
							throw new CompletionException(null, causeCleansed);  //Breaking the compose chain
						});
			}, executor);
		} //end of CompletableFuture chain
		return chain;
	}

	/**
	 * Converts the set with toDtrIntermediateState and stores it on the task for taskReference;
	 * each checkpoint step waits on this future before the next deletion starts.
	 */
	protected CompletableFuture<Void> updateIntermediateState(TenantResources updatedIntermediateState) {
		return asyncTaskService.updateIntermediateState(
				taskReference, AsyncJobUtils.toDtrIntermediateState(updatedIntermediateState));
	}
}
