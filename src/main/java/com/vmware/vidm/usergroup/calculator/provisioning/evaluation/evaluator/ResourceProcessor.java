/*
 * Turns evaluation results into stored provisioning state for one tenant, config and resource
 * type, one page per round. Each round takes its next page from resources changed within the
 * calculator's time window, using a cursor kept on the ResourceEvaluationContext. Once that source
 * is exhausted, or when there is no window, it takes the page from the pending out-of-band
 * resource IDs. A non-empty page is matched against stored provisioning states: unknown resources
 * are inserted, known ones are updated when needed, and the publish calculator is notified after
 * each write. Rounds repeat until neither source yields a page, and the asynchronous continuations
 * run on the injected executor.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator;

import com.vmware.vidm.calculators.TimeWindow;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.EvaluationContext;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.EvaluationContextProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.ResourceEvaluationContext;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ProvisioningStateEntityEvaluationResult;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ResourceEvaluationResult;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Holds only injected collaborators. All progress of a run, such as the paging cursor, hasNext and
 * the pending out-of-band IDs, is recorded on the ResourceEvaluationContext passed into each call.
 */
@Component
public class ResourceProcessor {

    private static final Logger log = LoggerFactory.getLogger(ResourceProcessor.class);
    private ProvisioningStateDataService provisioningStateDataService;
    private EntityFactory entityFactory;
    private CalculationJobDataChangeNotifier calculationJobDataChangeNotifier;
    private EvaluationContextProcessor evaluationContextProcessor;
    /**
     * Executor for the asynchronous steps chained in this class, selected by the qualifier on the
     * constructor parameter.
     */
    private ContextPassingExecutor executor;

    /**
     * Spring constructor injection; the qualifier picks the executor bean named
     * businessOperationsExecutorUgs.
     */
    public ResourceProcessor(ProvisioningStateDataService provisioningStateDataService,
                             EntityFactory entityFactory,
                             CalculationJobDataChangeNotifier calculationJobDataChangeNotifier,
                             EvaluationContextProcessor evaluationContextProcessor,
                             @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.provisioningStateDataService = provisioningStateDataService;
        this.entityFactory = entityFactory;
        this.calculationJobDataChangeNotifier = calculationJobDataChangeNotifier;
        this.evaluationContextProcessor = evaluationContextProcessor;
        this.executor = executor;
    }

    // Processes one page at a time and recurses until no further evaluation result is available.
    public CompletableFuture<Void> process(EvaluationContext evaluationContext,
                                           ResourceEvaluationContext resourceContext,
                                           ResourceEvaluatorService evaluator) {
        // Each round fetches at most one page and persists it. Only then does it start the next
        // round with thenComposeAsync on the executor, so pages are handled strictly one after
        // another and the next round is not run inline on the thread that finished the previous
        // write. An empty Optional ends the recursion with an already completed future. If any
        // stage fails, the returned future fails and no further pages are fetched.
        return getNextEvaluationResult(evaluationContext, resourceContext, evaluator)
                .thenCompose(evaluationResultOpt ->
                        evaluationResultOpt.map(evaluationResult -> processEvaluationResult(evaluationContext, resourceContext, evaluationResult)
                                .thenComposeAsync($ -> process(evaluationContext, resourceContext, evaluator), executor))
                                .orElseGet(() -> {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Completed processing for tenantId={}, configId={}, resourceType ={}",
                                                evaluationContext.getTenantId(),
                                                evaluationContext.getConfigId(),
                                                resourceContext.getProvisioningResourceType());
                                    }
                                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                                }));
    }

    private CompletableFuture<Void> processEvaluationResult(EvaluationContext evaluationContext,
                                                          ResourceEvaluationContext resourceContext,
                                                          ResourceEvaluationResult evaluationResult) {
        // A page can arrive with no entries, for example a final time-window page of zero results.
        // Nothing is queried or written, and process still moves on to the next round.
        if ( evaluationResult.getProvisionStateEvaluationInfoMap().isEmpty() ) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        List<Long> resourceInternalIdList = new ArrayList<>(evaluationResult.getProvisionStateEvaluationInfoMap().keySet());
        log.info("Processing changed {} records: {}", resourceContext.getProvisioningResourceType(),
                resourceInternalIdList.size());
        // Existing states are loaded once and shared by both persistence steps. Inserts run before
        // updates, and the update step works from the list loaded before the inserts, so rows
        // created in this round are not updated in the same round. The page's IDs are passed to
        // removeProcessedOutOfBoundResourceInternalIds only after both writes succeed; if either
        // write fails, that step is skipped.
        return provisioningStateDataService.findAllByResourceInternalIdIn(
                evaluationContext.getTenantId(),evaluationContext.getConfigId(),
                resourceContext.getProvisioningResourceType(), resourceInternalIdList)
                .thenCompose(existingProvisioningStateList ->
                        persistNewProvisionStateList(evaluationContext, resourceContext,
                                evaluationResult.getProvisionStateEvaluationInfoMap(), existingProvisioningStateList)
                                .thenComposeAsync($ -> persistUpdatedProvisionStateList(evaluationContext, resourceContext,
                                        evaluationResult, existingProvisioningStateList), executor)
                                .thenAccept($ -> resourceContext.removeProcessedOutOfBoundResourceInternalIds(
                                        evaluationResult.getProvisionStateEvaluationInfoMap().keySet())));
    }

    // Time-window based results take precedence; once exhausted, out of band resources are processed.
    private CompletableFuture<Optional<ResourceEvaluationResult>> getNextEvaluationResult(EvaluationContext evaluationContext,
                                                                                        ResourceEvaluationContext resourceContext,
                                                                               ResourceEvaluatorService evaluator) {
        // Waits for detectAbortingCalculator before fetching a time-window page; if that future
        // fails, no page is fetched. A present result is passed through unchanged even if its map
        // is empty. Only an empty Optional, from a missing window or an exhausted cursor, falls
        // through to the out-of-band source.
        return evaluationContext.getTimeWindowOptional()
                .map(timeWindow -> evaluationContextProcessor.detectAbortingCalculator(evaluationContext)
                        .thenCompose($ -> fetchNextPageOfResourcesBasedOnTimeWindow(evaluationContext, resourceContext, evaluator, timeWindow)))
                .orElseGet(() -> {
                    log.debug("Skip calculating regular resource evaluation. JIT user provision workflow uses out of band processing.");
                    // With no time window this branch always yields empty, so every round goes to
                    // the out-of-band lookup below.
                    return CompletableFuture.completedFuture(Optional.empty());
                })
                .thenCompose(evaluationResultOpt -> evaluationResultOpt.map(evaluationResult -> CompletableFuture.completedFuture(evaluationResultOpt))
                        .orElseGet(() -> getEvaluationResultOfResourceFromResourceChangeEventProcessor(evaluationContext,
                                resourceContext,
                                evaluator)));
    }

    private CompletableFuture<Optional<ResourceEvaluationResult>> fetchNextPageOfResourcesBasedOnTimeWindow(EvaluationContext evaluationContext,
                                                                                                          ResourceEvaluationContext resourceContext,
                                                                                                          ResourceEvaluatorService evaluator,
                                                                                                          TimeWindow timeWindow) {
        // hasNext is cleared after a short page, so once the last time-window page is done, each
        // later round skips straight to out-of-band processing.
        if ( !resourceContext.hasNext() ) {
            log.debug("No more changed resources. tenantId={}, configId={}, resourceType = {}",
                    evaluationContext.getTenantId(),
                    evaluationContext.getConfigId(),
                    resourceContext.getProvisioningResourceType());
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // Passes the previous page's cursor, its last modified time and last internal ID, together
        // with the window's until time, the page size and the excluded directories.
        return evaluator.findNextPageModifiedResourcesByLastModifiedTimeBetween(
                evaluationContext.getTenantId(), evaluationContext.getConfigId(),
                calculateResourceSinceTime(resourceContext.getResourceQueryStatus().getLastModifiedTime(), timeWindow),
                timeWindow.getUntil(),
                evaluationContext.getPageSize(), resourceContext.getResourceQueryStatus().getLastInternalId(),
                evaluationContext.getExcludedDirectoryIds())
                .thenApplyAsync(evaluationResult -> {
                    // A page shorter than the page size is treated as the last one. With page size
                    // 100, a page of 100 keeps hasNext true and another query runs next round,
                    // while a page of 37 or 0 clears it. An exactly full final page therefore
                    // costs one more query, which returns 0.
                    if ( evaluationResult.getProvisionStateEvaluationInfoMap().size() < evaluationContext.getPageSize() ) {
                        log.debug("End of resource evaluation entities fetched for given time window");
                        resourceContext.withHasNext(false);
                    } else {
                        log.debug("More resource evaluation entities are to be fetched");
                    }
                    // The query info returned with this page becomes the cursor for the next call,
                    // including after the last page.
                    resourceContext.withResourceQueryStatus(evaluationResult.getResourceQueryInfo());
                    return Optional.of(evaluationResult);
                }, executor);
    }

    private CompletableFuture<Optional<ResourceEvaluationResult>> getEvaluationResultOfResourceFromResourceChangeEventProcessor(EvaluationContext evaluationContext,
                                                                                                                                ResourceEvaluationContext resourceContext,
                                                                                                                                ResourceEvaluatorService evaluatorService) {
        // When no out-of-band IDs remain, this returns empty and the whole run ends.
        if ( !resourceContext.hasAnyUpsertOutOfBandResourceInternalIds() ) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        Set<Long> outOfBandResourceInternalIdsOnePage = resourceContext.takeOnePageOutOfBandResourceInternalIdsToProcess(
                evaluationContext.getPageSize());
        log.debug("Fetching out of band resources, cnt: {}", outOfBandResourceInternalIdsOnePage.size());
        // Unlike the time-window query, this lookup passes only the tenant, the chosen IDs and the
        // excluded directories, with no config ID or time bounds.
        return evaluatorService.findByResourceInternalIds(evaluationContext.getTenantId(),
                        outOfBandResourceInternalIdsOnePage, evaluationContext.getExcludedDirectoryIds())
                .thenApplyAsync(Optional::of, executor);
    }

    private CompletableFuture<Void> persistUpdatedProvisionStateList(EvaluationContext evaluationContext,
                                                               ResourceEvaluationContext resourceContext,
                                                               ResourceEvaluationResult evaluationResult,
                                                               List<ProvisioningState> provisioningStateList)  {
        return CompletableFuture.supplyAsync(() -> {
            // During out-of-band processing every existing state in the page is rewritten.
            // Otherwise a state is kept only if its stored desired hash differs from the evaluated
            // one: stored h1 against evaluated h1 is skipped, while stored h1 against evaluated h2
            // becomes h2. Objects.equals treats two null hashes as equal. The map lookup depends
            // on the list having been loaded for exactly this map's keys.
            List<ProvisioningState> changedProvisionStateList = provisioningStateList.stream()
                .filter(potentialChangedProvisioningState ->
                    resourceContext.isOutOfBandProcessing()
                        || !Objects.equals(
                            potentialChangedProvisioningState.getDesiredHash(),
                            evaluationResult.getProvisionStateEvaluationInfoMap().get(potentialChangedProvisioningState.getResourceInternalId()).getDesiredHash()))
                .map(changedProvisioningState -> {
                    ProvisioningStateEntityEvaluationResult provisioningStateEntityEvaluationResult = evaluationResult
                            .getProvisionStateEvaluationInfoMap().get(changedProvisioningState.getResourceInternalId());
                    // Only desired hash and display name are changed; the membership IDs keep
                    // their stored values.
                    return changedProvisioningState.withDesiredHash(provisioningStateEntityEvaluationResult.getDesiredHash())
                            .withDisplayName(provisioningStateEntityEvaluationResult.getDisplayName());
                })
                .collect(Collectors.toList());
        if ( log.isDebugEnabled()) {
            log.debug("Changed ProvisionStateList. tenantId = {}, configId={}, resourceType ={}, changed ProvisioningStateListSize = {}",
                    evaluationContext.getTenantId(),
                    evaluationContext.getConfigId(),
                    resourceContext.getProvisioningResourceType(),
                    changedProvisionStateList.size());
        }
        return changedProvisionStateList;
        }, executor)
        .thenCompose(changedProvisionStateList ->
                changedProvisionStateList.isEmpty()? CompletableFutures.COMPLETED_VOID_FUTURE :
                        provisioningStateDataService
                        .updateAllAfterEvaluation(changedProvisionStateList)
                        .thenRunAsync(() -> ProcessorUtil.notifyPublishCalculator(calculationJobDataChangeNotifier,
                                        evaluationContext),
                                executor));
    }

    private CompletableFuture<Void> persistNewProvisionStateList(EvaluationContext evaluationContext,
                                                                 ResourceEvaluationContext resourceContext,
                                                                 Map<Long, ProvisioningStateEntityEvaluationResult> provisioningStateEntityEvaluationResultMap,
                                                                 List<ProvisioningState> provisioningStateList) {
        // An empty list skips saveAll and the notification. A failed save fails the returned
        // future, so the update step chained after it in processEvaluationResult does not run.
        return CompletableFuture.supplyAsync(() -> extractNewProvisionStateList(evaluationContext, resourceContext,
                provisioningStateEntityEvaluationResultMap, provisioningStateList), executor)
                .thenCompose(newProvisionStateList -> newProvisionStateList.isEmpty()? CompletableFutures.COMPLETED_VOID_FUTURE :
                        provisioningStateDataService.saveAll(newProvisionStateList)
                                .thenRunAsync(() -> ProcessorUtil.notifyPublishCalculator(calculationJobDataChangeNotifier,
                                                evaluationContext),
                                        executor));
    }

    private List<ProvisioningState> extractNewProvisionStateList(EvaluationContext evaluationContext,
                                                                 ResourceEvaluationContext resourceContext,
                                                                 Map<Long, ProvisioningStateEntityEvaluationResult> provisioningStateEntityEvaluationResultMap,
                                                                 List<ProvisioningState> existingProvisioningStateList) {
        // Example: evaluated IDs {1, 2, 3} with stored states for {2} yield new states for 1 and
        // 3, while 2 is left to the update step.
        Set<Long> existingResourceInternalIdList = existingProvisioningStateList.stream()
                .map(ProvisioningState::getResourceInternalId).collect(Collectors.toSet());
        List<ProvisioningState> newProvisionStateList = provisioningStateEntityEvaluationResultMap.entrySet()
                .stream()
                .filter(e -> !existingResourceInternalIdList.contains(e.getKey()))
                .map(e -> newProvisioningState(evaluationContext, resourceContext, e.getKey(), e.getValue()))
                .collect(Collectors.toList());
        // The guard avoids building the ID array when debug logging is off.
        if ( log.isDebugEnabled() ) {
            log.debug("New Provision list. tenantId={}, configId={}, resourceType={}, newProvisionStateListSize={}, resourceInternalIds={}",
                    evaluationContext.getTenantId(),
                    evaluationContext.getConfigId(),
                    resourceContext.getProvisioningResourceType(),
                    newProvisionStateList.size(),
                    Arrays.toString(newProvisionStateList.stream().map(ProvisioningState::getResourceInternalId)
                            .collect(Collectors.toList()).toArray()));
        }
        return newProvisionStateList;
    }

    private ProvisioningState newProvisioningState(EvaluationContext evaluationContext,
                                                   ResourceEvaluationContext resourceContext,
                                                   Long resourceInternalId,
                                                   ProvisioningStateEntityEvaluationResult resourceCalculationResult) {
        // Tenant, config and resource type come from the contexts; desired hash and display name
        // come from the evaluation.
        ProvisioningState provisioningState = entityFactory.createProvisioningState()
                .withResourceInternalId(resourceInternalId)
                .withResourceType(resourceContext.getProvisioningResourceType())
                .withTenantId(evaluationContext.getTenantId())
                .withConfigId(evaluationContext.getConfigId())
                .withDesiredHash(resourceCalculationResult.getDesiredHash())
                .withDisplayName(resourceCalculationResult.getDisplayName());

        // When membership info is absent, the user and group provisioning state IDs are left
        // unset.
        resourceCalculationResult.getMembershipInfo().ifPresent(e -> {
            log.debug("creating new provisioning state for membership. user id={}, group id={}",
                    e.getUserProvStateInternalId(), e.getGroupProvStateInternalId());
            // membership info is only relevant for new provisioning state.
            // Since there is no membership state update for now.
            provisioningState.setUserProvStateInternalId(e.getUserProvStateInternalId());
            provisioningState.setGroupProvStateInternalId(e.getGroupProvStateInternalId());
        });

        return provisioningState;
    }

    private LocalDateTime calculateResourceSinceTime(Optional<LocalDateTime> lastModifiedTime, TimeWindow calculatorTimeWindow) {
        // Cursor time wins over the window start, which wins over LocalDateTime.MIN. With no
        // cursor and window start S, the query starts at S. Once a page has stored last modified
        // time L, later queries start at L. A window with no start and no cursor queries from
        // LocalDateTime.MIN.
        return lastModifiedTime.orElse(calculatorTimeWindow.getSince().orElse(LocalDateTime.MIN));
    }
}
