/*
 * Reads and resets the per-resource provisioning states of a config. Both public methods first
 * look up the config by tenant and UUID, failing with ProvisioningConfigNotFoundException when it
 * is absent, and then query the data services by its internal config id. get loads one page of
 * states of a resource type and attaches to each state its last error, matched by internal id. The
 * reset method makes non-retryable last errors eligible for retry at a delayed time, saves them
 * and notifies the entity operation listener. Continuations run on the qualified business
 * executor.
 */
package com.vmware.vidm.usergroup.service.provisioning;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningConfigDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateLastErrorDataService;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigNotFoundException;
import com.vmware.vidm.usergroup.service.listener.EntityOperationListener;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class ProvisioningStateServiceImpl implements ProvisioningStateService {
   private static final Logger log = LoggerFactory.getLogger(ProvisioningStateServiceImpl.class);

   // Delay to keep the next attempt time of the reset provisioning state errors.
   @Value("${usergroup.provisioning.state.errors.reset.delay:PT2M}")
   private Duration delayForRetry;

   private final ProvisioningStateDataService stateDataService;
   private final ProvisioningConfigDataService configDataService;
   private final ProvisioningStateLastErrorDataService lastErrorDataService;
   private final EntityOperationListener entityOperationListener;
   /**
    * Shared by both methods to run every async continuation after a data-service call.
    */
   private final ContextPassingExecutor executor;

   public ProvisioningStateServiceImpl(ProvisioningStateDataService stateDataService, ProvisioningConfigDataService configDataService,
         ProvisioningStateLastErrorDataService lastErrorDataService, EntityOperationListener entityOperationListener,
         @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
      this.stateDataService = stateDataService;
      this.configDataService = configDataService;
      this.lastErrorDataService = lastErrorDataService;
      this.entityOperationListener = entityOperationListener;
      this.executor = executor;
   }

   /**
    * Overrides the injected delay; it affects only reset calls made after it, since each call
    * reads the field once.
    */
   @VisibleForTesting
   protected void setDelayForRetry(Duration delayForRetry) {
      this.delayForRetry = delayForRetry;
   }

   @Override
   public CompletableFuture<List<ProvisioningStateDetails>> get(
         String tenantId,
         UUID provisioningConfigId,
         ProvisioningResourceType resourceType,
         Optional<UUID> provisioningStateId,
         Optional<UUID> userAsGroupProvisioningStateId,
         Optional<UUID> groupProvisioningStateId,
         Pagination pagination) {
      log.debug("Fetching all provisioning states for config id {} of resource type {}", provisioningConfigId, resourceType);
      // The page is fetched by the config's internal id, not the UUID passed in, so an unknown
      // UUID fails before any state query runs.
      return this.configDataService.get(tenantId, provisioningConfigId)
            .thenApply(optionalConfig -> optionalConfig.orElseThrow(()
                  -> ProvisioningConfigNotFoundException.withConfigId(provisioningConfigId)))
            .thenComposeAsync(provisioningConfig ->
                  this.stateDataService.findAllByResourceType(
                        tenantId,
                        provisioningConfig.getInternalConfigId(),
                        resourceType,
                        provisioningStateId,
                        userAsGroupProvisioningStateId,
                        groupProvisioningStateId,
                        pagination),
                  this.executor)
            .thenComposeAsync(provisioningStateList ->
                  findProvisioningStateLastErrorForGivenProvisioningStateList(tenantId, provisioningStateList),
                  this.executor);
   }

   @Override
   public CompletableFuture<Void> resetNonRetryableProvisioningStateErrors(
         String tenantId,
         UUID provisioningConfigId,
         Optional<List<Long>> provStateInternalIdsOpt) {
      // Computed once, in UTC, before the config lookup, so every reset row gets the same time.
      // For example, a call at 10:00:00 UTC with the default PT2M sets 10:02:00.
      LocalDateTime nextAttemptTime = LocalDateTime.now(Clock.systemUTC()).plus(delayForRetry);

      return this.configDataService.get(tenantId, provisioningConfigId)
         .thenApplyAsync(optionalConfig -> optionalConfig
               .orElseThrow(() -> ProvisioningConfigNotFoundException.withConfigId(provisioningConfigId)),
               executor)
         .thenComposeAsync(provisioningConfig ->
               lastErrorDataService.findProvisioningStateLastErrorByTenantIdConfigIdNotEligibleForRetry(
                     tenantId,
                     provisioningConfig.getInternalConfigId(),
                     provStateInternalIdsOpt),
               executor)
         .thenComposeAsync(provisioningStateLastErrors -> {
            // With nothing to reset, nothing is saved and the listener is not notified.
            if (provisioningStateLastErrors.isEmpty()) {
               log.info("No non-retryable provisioning state errors found to reset for tenant {} and config id {}",
                     tenantId, provisioningConfigId);
               return CompletableFutures.COMPLETED_VOID_FUTURE;
            }

            log.info("Resetting {} provisioning state errors to retry for tenant {} and config id {}",
                  provisioningStateLastErrors.size(), tenantId, provisioningConfigId);
            // Each error is marked retryable and scheduled for the shared nextAttemptTime; the
            // results are collected so they can be saved in one call.
            List<ProvisioningStateLastError> updatedProvisioningStates = provisioningStateLastErrors.stream()
                  .map(provisioningStateLastError -> provisioningStateLastError
                        .withEligibleForRetry(true)
                        .withNextAttemptTime(nextAttemptTime))
                  .collect(Collectors.toList());
            // The listener is called only after saveAll completes; a failed save skips the
            // notification and fails the returned future.
            return this.lastErrorDataService.saveAll(updatedProvisioningStates)
                  .thenAcceptAsync(v -> entityOperationListener.postProvisioningStateErrorReset(tenantId), executor);
         }, executor);
   }

   /**
    * Find associated provisioning state last error for provisioning state list's.
    * @param tenantTd the identifier of the tenant.
    * @param provisioningStateList the provisioning states to associate last errors with.
    * @return Returns provisioning state list with associated last error state.
    */
   private CompletableFuture<List<ProvisioningStateDetails>> findProvisioningStateLastErrorForGivenProvisioningStateList(
         String tenantTd,
         List<ProvisioningStateDetails> provisioningStateList) {

      // Collectors.toMap throws IllegalStateException if two states share an internal id. The map
      // is used here only to build the list of ids to query.
      Map<Long, ProvisioningStateDetails> provisioningStateMap = provisioningStateList
            .stream().collect(Collectors.toMap(ProvisioningState::getInternalId, Function.identity()));

      // Ids are sent in map key order, but the result keeps the page order, because association
      // updates the original list in place.
      return this.lastErrorDataService
            .findProvisioningStateLastErrorByTenantIdAndProvStateInternalIdList(tenantTd,
                  new ArrayList<>(provisioningStateMap.keySet()))
            .thenApplyAsync(lastErrorList ->
                  associateLastErrors(provisioningStateList, lastErrorList), executor);
   }

   private List<ProvisioningStateDetails> associateLastErrors(
         List<ProvisioningStateDetails> provisioningStateList,
         List<ProvisioningStateLastError> provisioningStateLastErrorList) {
      // Keyed by the state's internal id, so two last errors for one state would make toMap throw
      // IllegalStateException.
      Map<Long, ProvisioningStateLastError> provisioningStateLastErrorMap = provisioningStateLastErrorList
            .stream().collect(Collectors.toMap(ProvisioningStateLastError::getProvStateInternalId, Function.identity()));

      // A state with no matching error is given null, which replaces any last error it already
      // held.
      provisioningStateList.forEach(provisioningStateDetails ->
            provisioningStateDetails
                  .setProvisioningStateLastError(provisioningStateLastErrorMap.get(provisioningStateDetails.getInternalId())));
      // Returns the same list instance it was given, now updated, in the order the data service
      // returned.
      return provisioningStateList;
   }
}
