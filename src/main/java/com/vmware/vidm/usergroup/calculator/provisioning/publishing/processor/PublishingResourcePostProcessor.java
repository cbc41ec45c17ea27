/*
 * Turns the adapter responses of one publishing batch into provisioning-state bookkeeping.
 * processAdapterResponse runs a fixed chain of asynchronous stages on the injected executor:
 * delete the states whose response is DELETED; record membership change events for users or groups
 * that were newly created or have recovered from a stored error; write back hashes, target ids and
 * times for successful responses; store or update last-error records with a backoff schedule for
 * ERROR responses; and log any state that got no response. Each stage starts only after the
 * previous one completes, and a failure in any stage skips the rest and fails the returned future.
 * ProvisioningState objects carried inside the responses are changed in place before they are
 * saved.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.PublishingContext;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateLastErrorDataService;
import com.vmware.vidm.usergroup.exceptions.CalculationOneUserException;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.PublishingError;
import com.vmware.vidm.usergroup.service.ResourceChangeEventLogService;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.vmware.vidm.common.async.CompletableFutures.COMPLETED_VOID_FUTURE;

/**
 * Publishing Job Response processor
 * This class is responsible processing Adapter Response.
 * Responsible for
 *   - Updating Provisioning state table with provisioning hashes
 *   - Saving Provisioning Errors in case of Adapter Status is ERROR
 *   - Deleting Provisioning states for Delete operation.
 *   - Recording changes in subject membership change event which used for later incremental membership calculation.
 */
@Component
public class PublishingResourcePostProcessor {

    private static final Logger log = LoggerFactory.getLogger(PublishingResourcePostProcessor.class);

    /**
     * Only user and group batches produce membership change events; every other resource type
     * skips that stage in processAdapterResponse.
     */
    private static final Set<ProvisioningResourceType> UPDATE_MEMBERSHIP_RESOURCE_TYPES =
            new HashSet<>(Arrays.asList(ProvisioningResourceType.USER, ProvisioningResourceType.GROUP));

    /**
     * Upper bound for the retry backoff: 30 minutes, or 1800 seconds, applied in
     * computeNextAttemptTime however many attempts have failed.
     */
    public static final long MAX_RETRY_DELAY_IN_SECONDS = TimeUnit.MINUTES.toSeconds(30);

    private final ProvisioningStateDataService provisioningStateDataService;

    private final ProvisioningStateLastErrorDataService provisioningStateLastErrorDataService;

    private final ResourceChangeEventLogService resourceChangeEventLogService;

    private final UserPublishingPostProcessor userProvisioningPostProcessor;

    /**
     * Every asynchronous stage in this class is scheduled on this executor.
     */
    private final ContextPassingExecutor executor;

    private final EntityFactory entityFactory;

    public PublishingResourcePostProcessor(
            ProvisioningStateDataService provisioningStateDataService,
            ProvisioningStateLastErrorDataService provisioningStateLastErrorDataService,
            UserPublishingPostProcessor userProvisioningPostProcessor,
            EntityFactory entityFactory,
            ResourceChangeEventLogService resourceChangeEventLogService,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {

        this.provisioningStateDataService = provisioningStateDataService;
        this.provisioningStateLastErrorDataService = provisioningStateLastErrorDataService;
        this.userProvisioningPostProcessor = userProvisioningPostProcessor;
        this.entityFactory = entityFactory;
        this.resourceChangeEventLogService = resourceChangeEventLogService;
        this.executor = executor;
    }

    /**
     * The stage order matters. Deletions run first. The membership stage looks up last-error rows
     * before updateAllAfterPublish is handed the error ids to clear. Error handling comes last, so
     * when its JIT exception is thrown, the success updates are already saved and
     * logMissingAdapterResponse is not reached.
     */
    public CompletableFuture<Void> processAdapterResponse(PublishingContext publishingContext,
                                                          ProvisioningResourceType provisioningResourceType,
                                                          List<ProvisioningState> provisioningStateList,
                                                          List<AdapterResponse> adapterResponseList) {

        return deleteProvisioningStates(adapterResponseList).
                thenComposeAsync(ignored ->
                        UPDATE_MEMBERSHIP_RESOURCE_TYPES.contains(provisioningResourceType)
                                && !adapterResponseList.isEmpty() ?
                                createMembershipResourceChangeEventEntriesForReprocessing(
                                        publishingContext.getTenantId(),
                                        publishingContext.hasErrorsBeforeRunningJob(),
                                        provisioningResourceType,
                                        adapterResponseList,
                                        provisioningStateList): COMPLETED_VOID_FUTURE, executor)
                .thenComposeAsync(ignored ->
                        updateProvisioningStateForSuccess(publishingContext, provisioningResourceType, adapterResponseList), executor)
                .thenComposeAsync(ignored ->
                        updateProvisioningStateForErrors(publishingContext, adapterResponseList), executor)
                .thenAccept(ignored -> {
                    // Runs only when every earlier stage has succeeded.
                    logMissingAdapterResponse(provisioningStateList, adapterResponseList);
                });
    }

    /**
     * Collects the resource ids of users or groups whose membership must be recalculated: those
     * the adapter reports as CREATED_ON_UPDATE, plus those created now after having a stored last
     * error. The two id lists are built on separate futures and merged into a set. The set goes to
     * the change-event log service in one call, and the call is skipped when the set is empty.
     */
    private CompletableFuture<Void> createMembershipResourceChangeEventEntriesForReprocessing(
            String tenantId,
            boolean hasErrorsBeforeRunningJob,
            ProvisioningResourceType provisioningResourceType,
            List<AdapterResponse> adapterResponses,
            List<ProvisioningState> currentProvisioningStateList) {

        return CompletableFuture.supplyAsync(() -> {
            List<AdapterResponse> responses = adapterResponses.stream()
                    .filter(e -> AdapterStatus.CREATED_ON_UPDATE.equals(e.getStatus()))
                    .collect(Collectors.toList());
            // This maps to the resource's internal id, not the provisioning state's id, so it can
            // be merged with the ids from getResourceInternalIdsWithPreviousError.
            return responses.stream()
                    .map(adapterResponse -> adapterResponse.getProvisioningState().getResourceInternalId())
                    .collect(Collectors.toList());
        }, executor)
                .thenCombineAsync(getResourceInternalIdsWithPreviousError(tenantId,
                        hasErrorsBeforeRunningJob,
                        adapterResponses,
                        currentProvisioningStateList), this::getUniqueResourceInternalIdList, executor)
                .thenComposeAsync(resourceInternalIdList -> {
                    if (!resourceInternalIdList.isEmpty()) {

                        return resourceChangeEventLogService.createMembershipResourceChangeEventEntriesForGivenResourceType(
                                tenantId,
                                provisioningResourceType,
                                resourceInternalIdList);
                    }

                    return COMPLETED_VOID_FUTURE;
                }, executor);
    }
    /**
     * The result is a set, so an id found by both paths is sent once; for example, [5, 7] and [7,
     * 9] give {5, 7, 9}.
     */
    private Set<Long> getUniqueResourceInternalIdList(List<Long> list1,
                                                                  List<Long> list2) {
        return Stream.of(list1, list2).distinct().flatMap(List::stream).collect(Collectors.toSet());
    }

    /**
     * Finds resources that had a stored last error and now came back CREATED. It looks up
     * last-error rows by the provisioning-state ids of the CREATED responses, then maps the
     * matching states in currentProvisioningStateList to their resource internal ids. When the
     * context reports no errors before the job, it returns an empty list without any data-store
     * call.
     */
    private CompletableFuture<List<Long>> getResourceInternalIdsWithPreviousError(
                                                String tenantId,
                                                boolean hasErrorsBeforeRunningJob,
                                                List<AdapterResponse> adapterResponses,
                                                List<ProvisioningState> currentProvisioningStateList) {

        if (!hasErrorsBeforeRunningJob) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        return CompletableFuture
                    .supplyAsync(() -> {
                List<AdapterResponse> createAdapterResponseList = adapterResponses.stream()
                        .filter(e -> AdapterStatus.CREATED.equals(e.getStatus()))
                        .collect(Collectors.toList());
                // The provisioning state's own internal id is used here because the last-error
                // lookup is keyed by it.
                return createAdapterResponseList.stream()
                        .map(adapterResponse -> adapterResponse.getProvisioningState().getInternalId())
                        .collect(Collectors.toList());
                    }, executor)
                .thenComposeAsync(provisioningStateIdList ->
                        provisioningStateLastErrorDataService.findProvisioningStateLastErrorByTenantIdAndProvStateInternalIdList(tenantId, provisioningStateIdList), executor)
                .thenApply(provisioningStateLastErrorList -> {
                    Set<Long> provisioningStateLastErrorIdList = provisioningStateLastErrorList.stream()
                            .map(ProvisioningStateLastError::getProvStateInternalId)
                            .collect(Collectors.toSet());
                    if (!provisioningStateLastErrorIdList.isEmpty()) {
                        log.info("Found provisioning state records with Ids {} for user/group that had previous errors and are now successfully created", provisioningStateLastErrorIdList);
                    }

                    // Only states in the batch's own state list are returned; a last-error row
                    // whose state is not in that list contributes nothing.
                    return currentProvisioningStateList.stream()
                            .filter(provisioningState -> provisioningStateLastErrorIdList.contains(provisioningState.getInternalId()))
                            .map(ProvisioningState::getResourceInternalId)
                            .collect(Collectors.toList());
                });
    }

    /**
     * Saves one last-error record per ERROR response through updateForPublishFailures, stamped
     * with the current UTC time. When there are no ERROR responses, nothing is saved and the JIT
     * check below is skipped as well.
     */
    private CompletableFuture<Void> updateProvisioningStateForErrors(PublishingContext publishingContext,
                                                                     List<AdapterResponse> adapterResponseList) {
        List<AdapterResponse> errorAdapterResponses = adapterResponseList.stream()
                .filter(e -> e.getStatus().equals(AdapterStatus.ERROR))
                .collect(Collectors.toList());

        if (errorAdapterResponses.isEmpty()) {
            return COMPLETED_VOID_FUTURE;
        }
        log.warn("Adapter error count: {}", errorAdapterResponses.size());

        return CompletableFuture.supplyAsync(
                () -> prepareErrorsForFailedProvisioningStates(publishingContext, errorAdapterResponses),
                executor)
                .thenComposeAsync(provisioningStateErrorsToSave ->
                        provisioningStateDataService.updateForPublishFailures(provisioningStateErrorsToSave, nowInUtc()),
                        executor)
                .thenAccept(ignored -> {
                    // For a single just-in-time user, an adapter error becomes a
                    // CalculationOneUserException thrown inside the stage. The future returned by
                    // processAdapterResponse therefore completes exceptionally after the failure
                    // records are already saved.
                    if (publishingContext.isJitUserProvision()) {
                        log.warn("Failed to provision Jit User with internal id: {}",
                                publishingContext.getJitUserInternalIdOptional().orElse(null));
                        throw new CalculationOneUserException("Fail to provision User. AdapterResponse=" + errorAdapterResponses);
                    }
                });
    }

    /**
     * Builds the records synchronously; the caller runs it inside supplyAsync on the executor.
     */
    private List<ProvisioningStateLastError> prepareErrorsForFailedProvisioningStates(PublishingContext publishingContext,
                                                                                      List<AdapterResponse> adapterErrorResponses) {

        return adapterErrorResponses.stream()
                .map(adapterResponse -> preparePublishingLastError(publishingContext,
                        adapterResponse.getProvisioningState(),
                        adapterResponse))
                .collect(Collectors.toList());
    }

    /**
     * Reuses the last-error record already attached to the state, so attempt counts build up
     * across runs. Only a state without one gets a fresh record, and creating it also raises the
     * context's new-error count.
     */
    private ProvisioningStateLastError preparePublishingLastError(PublishingContext context,
                                                                  ProvisioningState failedProvisioningState,
                                                                  AdapterResponse errorResponse) {
        ProvisioningStateLastError error = Optional.ofNullable(failedProvisioningState.getProvisioningStateLastError())
               .orElseGet(() -> newProvisionStateLastError(context, failedProvisioningState));

        error.setErrorMessage(errorResponse.getPublishingError()
                .map(PublishingError::getLoggableErrorMessage)
                .orElse("unexpected - publisher error missing on Adapter response"));
        // The adapter's attempt time is preferred; when it is null, the current UTC time is used.
        error.setLastAttemptTime(errorResponse.getUpdateAttemptTime() != null ? errorResponse.getUpdateAttemptTime() : nowInUtc());
        // A fresh record starts at 0 attempts, so its first failure is recorded as attempt 1.
        error.setNumberOfAttempts(error.getNumberOfAttempts() + 1);

        // Worked example with a maximum of 3: failures 1 to 3 each get a backoff time. The fourth
        // failure makes the count 4, which exceeds 3, so the record is marked not eligible for
        // retry and its next attempt time is cleared.
        if (error.getNumberOfAttempts() > context.getMaxRetryAttemptsForErrors()) {
            log.warn("ProvState with Id {} for resource {}:{} will not be retried since max attempts {} exceeded",
                    failedProvisioningState.getInternalId(), failedProvisioningState.getResourceType(),
                    failedProvisioningState.getResourceInternalId(), context.getMaxRetryAttemptsForErrors());
            error.withEligibleForRetry(false).withNextAttemptTime(null);
        } else {
            // mark for retry
            error.setNextAttemptTime(computeNextAttemptTime(context, error));
        }
        if (log.isDebugEnabled()) {
            log.debug("Error response from adapter for resource: {}, with Id: {} and error message: {}," +
                            " numberOfAttempts: {}, nextAttemptTime: {}",
                    failedProvisioningState.getResourceType(),
                    failedProvisioningState.getResourceInternalId(),
                    error.getErrorMessage(),
                    error.getNumberOfAttempts(),
                    error.getNextAttemptTime());
        }
        return error;
    }

    /**
     * Removes, in one batch call, the provisioning states whose response is DELETED. Ids are
     * gathered into a set, so a state listed twice is deleted once, and the data service is not
     * called when there are none.
     */
    private CompletableFuture<Void> deleteProvisioningStates(List<AdapterResponse> adapterResponseList) {

        return CompletableFuture.supplyAsync(() ->
            adapterResponseList.stream()
                .filter(e -> e.getStatus().equals(AdapterStatus.DELETED))
                .map(AdapterResponse::getProvisioningState)
                .map(ProvisioningState::getInternalId)
                .collect(Collectors.toSet())
                , executor).thenCompose(deletedInternalIdSet -> {
                    log.debug("Delete ProvisioningState entities. count = {}", deletedInternalIdSet.size());
                    return !deletedInternalIdSet.isEmpty() ?
                            provisioningStateDataService.deleteAllByIdInBatch(deletedInternalIdSet) : COMPLETED_VOID_FUTURE;
                });
    }


    /**
     * Updates provisioning state current hash for successful adapter responses
     */
    private CompletableFuture<Void> updateProvisioningStateForSuccess(PublishingContext publishingContext,
                                                                      ProvisioningResourceType provisioningResourceType,
                                                                      List<AdapterResponse> adapterResponseList) {

        // Every status other than DELETED and ERROR counts as a success here, including CREATED,
        // CREATED_ON_UPDATE and UPDATED_ON_CREATE.
        List<AdapterResponse> adapterResponses = adapterResponseList.stream()
                .filter(e -> !e.getStatus().equals(AdapterStatus.DELETED) && !e.getStatus().equals(AdapterStatus.ERROR))
                .collect(Collectors.toList());

        if (adapterResponses.isEmpty()) {
            return COMPLETED_VOID_FUTURE;
        }

        // User attributes returned by the adapter are saved before the states are written back; if
        // that save fails, no provisioning state in the batch is updated.
        return updateResourceIfNecessary(publishingContext.getTenantId(), provisioningResourceType, adapterResponses)
                .thenApplyAsync(ignored -> adapterResponses.stream()
                        .map(adapterResponse -> {
                            ProvisioningState provisioningStatesToUpdate = adapterResponse.getProvisioningState();
                            // Copying the desired hash into the current hash records that the
                            // target now matches what was published.
                            provisioningStatesToUpdate.withCurrentHash(provisioningStatesToUpdate.getDesiredHash())
                                    .withResourceUpdateTime(adapterResponse.getUpdateAttemptTime());

                            // Only create-type outcomes set the target-side id and the creation
                            // time; a plain update leaves those values as they were.
                            if (adapterResponse.getStatus().equals(AdapterStatus.CREATED) || adapterResponse.getStatus().equals(AdapterStatus.CREATED_ON_UPDATE)
                                || adapterResponse.getStatus().equals(AdapterStatus.UPDATED_ON_CREATE)) {
                                provisioningStatesToUpdate.withResourceIdInTarget(adapterResponse.getResourceIdInTarget())
                                        .withResourceCreateTime(adapterResponse.getUpdateAttemptTime());

                            }

                            return provisioningStatesToUpdate;
                        }).collect(Collectors.toList()),
                        executor)
                .thenCompose(updatedProvisioningStateList -> {
                    // When the context had errors before the job, every successfully published
                    // state id is passed for error clearing; otherwise an empty set is passed.
                    Set<Long> provStateErrorIdsToRemove = publishingContext.hasErrorsBeforeRunningJob() ?
                            updatedProvisioningStateList.stream().map(ProvisioningState::getInternalId)
                                    .collect(Collectors.toSet()) : Collections.emptySet();
                    log.info("Publishing success for configId {}. count={}, clearing errors? {}",
                            publishingContext.getProvisioningConfig().getId(),
                            updatedProvisioningStateList.size(),
                            !provStateErrorIdsToRemove.isEmpty());
                    return !updatedProvisioningStateList.isEmpty() ?
                            provisioningStateDataService.updateAllAfterPublish(updatedProvisioningStateList,
                                    provStateErrorIdsToRemove, nowInUtc()) :
                            COMPLETED_VOID_FUTURE;
                });
    }

    /**
     * Only USER batches need extra work, which is storing their service attributes read back from
     * the target; every other type completes at once.
     */
    private CompletableFuture<Void> updateResourceIfNecessary(String tenantId,
                                                              ProvisioningResourceType provisioningResourceType,
                                                              List<AdapterResponse> adapterResponses) {
       if (ProvisioningResourceType.USER.equals(provisioningResourceType)) {
           return userProvisioningPostProcessor.updateServiceAttributes(tenantId, adapterResponses);
       } else {
           return COMPLETED_VOID_FUTURE;
       }
    }

    /**
     * Computes the time after which retry should be attempted for failures
     * This is exponential backoff with a maximum delay
     */
    private LocalDateTime computeNextAttemptTime(PublishingContext context,
                                                 ProvisioningStateLastError provisioningStateLastError) {

        // The delay doubles with each attempt, starting from the configured initial delay. With 60
        // seconds, attempts 1, 2 and 3 wait 60, 120 and 240 seconds; attempt 6 would wait 1920
        // seconds but is capped at 1800. The attempt count is already at least 1 here, so the
        // exponent is never negative.
        long nextAttemptAfterSeconds = (int) Math.pow(2, provisioningStateLastError.getNumberOfAttempts() - 1) *
                context.getInitialDelayForErrorRetries().getSeconds();

        // Exponential backoff with capped max delay
        return nowInUtc()
                .plusSeconds(Math.min(nextAttemptAfterSeconds, MAX_RETRY_DELAY_IN_SECONDS));
    }

    /**
     * Each call adds one to the context's count of new errors. The record starts eligible for
     * retry with zero attempts, and preparePublishingLastError raises that to 1 right after.
     */
    private ProvisioningStateLastError newProvisionStateLastError(PublishingContext context,
                                                                      ProvisioningState provisioningStateWithError) {
        context.addNewErrorCount(1);
        return entityFactory.createProvisioningStateLastError()
                .withProvisioningState(provisioningStateWithError)
                .withEligibleForRetry(true)
                .withNumberOfAttempts(0);
    }

    private void logMissingAdapterResponse(List<ProvisioningState> provisioningStateList,
                                           List<AdapterResponse> adapterResponseList) {

        // Only counts are compared, so missing responses are reported only when fewer responses
        // than states came back. For example, states 1, 2 and 3 with responses for 1 and 3 log
        // [2].
        if (adapterResponseList.size() < provisioningStateList.size()) {
            Set<Long> responseProvisioningStateInternalIds = adapterResponseList.stream()
                    .map(AdapterResponse::getProvisioningState)
                    .map(ProvisioningState::getInternalId)
                    .collect(Collectors.toSet());

            List<Long> missedProvisioningStateInternalIds = provisioningStateList.stream()
                    .map(ProvisioningState::getInternalId)
                    .filter(e -> !responseProvisioningStateInternalIds.contains(e))
                    .collect(Collectors.toList());

            log.error("Missing adapterResponse for the following provisioningStateIdList = {}", missedProvisioningStateInternalIds);
        }
    }

    /**
     * Every timestamp this class writes uses this UTC wall-clock time, with no zone attached.
     */
    private LocalDateTime nowInUtc() {
        return LocalDateTime.now(Clock.systemUTC());
    }
}
