/*
 * Asynchronous data access for provisioning-state last-error records: each method hands one
 * repository call to the dbOperationsExecutor and returns a CompletableFuture instead of running
 * on the caller's thread. Saves go through the JPA repository, while every lookup, count and
 * existence check goes through the read-only repository. Business ProvisioningStateLastError
 * objects and ProvisioningStateLastErrorDb entities are converted by plain casts in both
 * directions, so objects passed in for saving must already be entity instances. Every returned
 * future routes a failure through the inherited convertAndThrow in an exceptionally stage.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.AbstractRdsDataService;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateLastErrorDb;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;
import com.vmware.vidm.usergroup.readonly.datastore.ProvisioningStateLastErrorReadOnlyRepository;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ProvisioningStateLastErrorRdsDataService extends AbstractRdsDataService implements
	ProvisioningStateLastErrorDataService
{
	/**
	 * Boxed flag passed as the eligibleForRetry argument of the derived queries, so they match
	 * only rows marked eligible for retry.
	 */
	private static final Boolean ELIGIBLE_FOR_RETRY = true;
	
	private final ProvisioningStateLastErrorRepository provisioningStateLastErrorRepository;
	private final ProvisioningStateLastErrorReadOnlyRepository provisioningStateLastErrorReadOnlyRepository;
	private final ContextPassingExecutor executor;

	public ProvisioningStateLastErrorRdsDataService(ProvisioningStateLastErrorRepository provisioningStateLastErrorRepository,
													ProvisioningStateLastErrorReadOnlyRepository provisioningStateLastErrorReadOnlyRepository,
													@Qualifier("dbOperationsExecutor")
													ContextPassingExecutor executor) 
	{
		this.provisioningStateLastErrorRepository = provisioningStateLastErrorRepository;
		this.provisioningStateLastErrorReadOnlyRepository = provisioningStateLastErrorReadOnlyRepository;
		this.executor = executor;
	}

	@Override
	public CompletableFuture<Void> saveAll(@Nonnull List<ProvisioningStateLastError> provisioningStateLastErrorList)
	{
		// The first stage only passes the list through; the save runs in a second stage on the
		// same executor, and its result is discarded, so the future completes with null. An
		// element that is not a ProvisioningStateLastErrorDb fails the cast inside that stage, so
		// the error appears in the future rather than at the call. An empty list saves nothing.
		return CompletableFuture.supplyAsync(() -> provisioningStateLastErrorList, executor)
			.thenAcceptAsync(ignored -> provisioningStateLastErrorRepository.saveAll(provisioningStateLastErrorList.stream()
					.map(ProvisioningStateLastErrorDb.class::cast)
					.collect(Collectors.toList())), executor)
			.exceptionally(throwable -> convertAndThrow(throwable));
	}

	@Override
	public CompletableFuture<List<ProvisioningStateLastError>> findProvisioningStateLastErrorByTenantIdAndProvStateInternalIdList(
		String tenantId, List<Long> provisioningStateInternalIdList)
	{
		// Matches the tenant's rows whose provStateInternalId is in the given list; casting back
		// relies on each entity being a ProvisioningStateLastError.
		return CompletableFuture.supplyAsync(() -> provisioningStateLastErrorReadOnlyRepository
			.findAllByTenantIdAndProvStateInternalIdIn(tenantId, provisioningStateInternalIdList).stream()
			.map(ProvisioningStateLastError.class::cast)
			.collect(Collectors.toList()), executor)
			.exceptionally(throwable -> convertAndThrow(throwable));
	}

	@Override
	public CompletableFuture<List<ProvisioningStateLastError>> findProvisioningStateLastErrorByTenantIdConfigId(
		String tenantId, int configId)
	{
		return CompletableFuture.supplyAsync(() -> provisioningStateLastErrorReadOnlyRepository
			.findAllByTenantIdAndConfigId(tenantId, configId).stream()
			.map(ProvisioningStateLastError.class::cast)
			.collect(Collectors.toList()), executor)
			.exceptionally(throwable -> convertAndThrow(throwable));
	}


	@Override
	public CompletableFuture<List<ProvisioningStateLastError>> findProvisioningStateLastErrorByTenantIdConfigIdEligibleForRetry(
		String tenantId, int configId, LocalDateTime nextAttemptTime)
	{
		// Returns eligible errors of the tenant and config whose next attempt time is strictly
		// earlier than nextAttemptTime, earliest first; passing the current time yields the errors
		// now due, longest overdue first.
		return CompletableFuture.supplyAsync(() -> provisioningStateLastErrorReadOnlyRepository
			.findAllByTenantIdAndConfigIdAndEligibleForRetryAndNextAttemptTimeBeforeOrderByNextAttemptTime
				(tenantId, configId, ELIGIBLE_FOR_RETRY, nextAttemptTime).stream()
			.map(ProvisioningStateLastError.class::cast)
			.collect(Collectors.toList()), executor)
			.exceptionally(throwable -> convertAndThrow(throwable));
	}

	@Override
	public CompletableFuture<List<ProvisioningStateLastError>> findProvisioningStateLastErrorByTenantIdConfigIdNotEligibleForRetry(
		String tenantId, int configId, Optional<List<Long>> provStateInternalIdsOpt)
	{
		// An empty Optional selects every non-retryable error of the tenant and config; a present
		// one narrows the result to its ids, for example Optional.of(List.of(7L, 9L)) returns only
		// errors of provisioning states 7 and 9. Both queries require eligibleForRetry false and a
		// null next attempt time.
		return CompletableFuture.supplyAsync(() -> provStateInternalIdsOpt
					.map(provStateInternalIds -> provisioningStateLastErrorReadOnlyRepository
						.findAllByTenantIdAndConfigIdAndEligibleForRetryFalseAndNextAttemptTimeIsNullAndProvStateInternalIdIn(
							tenantId, configId, provStateInternalIds))
                    .orElseGet(() -> provisioningStateLastErrorReadOnlyRepository
                        .findAllByTenantIdAndConfigIdAndEligibleForRetryFalseAndNextAttemptTimeIsNull
                            (tenantId, configId)).stream()
			.map(ProvisioningStateLastError.class::cast)
			.collect(Collectors.toList()), executor)
			.exceptionally(throwable -> convertAndThrow(throwable));
	}

	@Override
	public CompletableFuture<Integer> getTotalErrorCount(String tenantId, Integer configId)
	{
		return CompletableFuture.supplyAsync(() -> provisioningStateLastErrorReadOnlyRepository
			.countByTenantIdAndConfigId(tenantId, configId), executor)
			.exceptionally(throwable -> convertAndThrow(throwable));
	}

	@Override
	public CompletableFuture<Boolean> hasErrorsEligibleForRetry(String tenantId, Integer configId)
	{
		// Answers whether at least one error of the tenant and config is eligible for retry,
		// without returning the rows.
		return CompletableFuture.supplyAsync(() -> provisioningStateLastErrorReadOnlyRepository
			.existsByTenantIdAndConfigIdAndEligibleForRetry(tenantId, configId, ELIGIBLE_FOR_RETRY), executor)
			.exceptionally(throwable -> convertAndThrow(throwable));
	}
}
