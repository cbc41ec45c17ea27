/*
 * Walks the resource change event log for one provisioning resource type, page by page within the
 * evaluation's time window, and applies each page to the stored provisioning state. For every page
 * it advances the paging state in the shared ResourceEvaluationContext, queues the ids of
 * non-deleted resources for out-of-band evaluation, deletes the state of deleted resources that
 * qualify for direct removal, and clears the desired hash of the other deleted resources before
 * notifying the publish calculator. The stages are chained with thenCompose, so they run one after
 * another on the same mutable context and a failure in any stage skips the rest. The loop
 * re-enters process until the change-event status reports no next page.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator;

import com.vmware.vidm.calculators.TimeWindow;
import com.vmware.vidm.calculators.runtime.CalculationJobDataChangeNotifier;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.EvaluationContext;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.EvaluationContextProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.ResourceEvaluationContext;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.ResourceEvaluationContextProcessor;
import com.vmware.vidm.usergroup.datastore.ResourceChangeEventLogDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourceConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ResourceChangeEventProcessor {
    private static final Logger log = LoggerFactory.getLogger(ResourceChangeEventProcessor.class);
    /**
     * Executor for the async stages; the qualifier selects one named bean.
     */
    private ContextPassingExecutor executor;
    private ResourceChangeEventLogDataService resourceChangeEventLogDataService;
    private ResourceEvaluationContextProcessor resourceContextProcessor;
    private ProvisioningStateDataService provisioningStateDataService;
    private CalculationJobDataChangeNotifier calculationJobDataChangeNotifier;
    private EvaluationContextProcessor evaluationContextProcessor;

    @Autowired
    public ResourceChangeEventProcessor(@Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor,
                                        ResourceChangeEventLogDataService resourceChangeEventLogDataService,
                                        ResourceEvaluationContextProcessor resourceContextProcessor,
                                        ProvisioningStateDataService provisioningStateDataService,
                                        CalculationJobDataChangeNotifier calculationJobDataChangeNotifier,
                                        EvaluationContextProcessor evaluationContextProcessor) {
        this.executor = executor;
        this.resourceChangeEventLogDataService = resourceChangeEventLogDataService;
        this.resourceContextProcessor = resourceContextProcessor;
        this.provisioningStateDataService = provisioningStateDataService;
        this.calculationJobDataChangeNotifier = calculationJobDataChangeNotifier;
        this.evaluationContextProcessor = evaluationContextProcessor;
    }

    public CompletableFuture<Void> process(EvaluationContext evaluationContext,
                                           ResourceEvaluationContext resourceContext) {

        // No time window means nothing to scan, so the future completes at once. Otherwise the
        // abort check runs first and the page is processed only if it completes normally; since
        // later pages re-enter through this method, the check repeats before every page.
        return evaluationContext.getTimeWindowOptional()
                .map(timeWindow ->
                        evaluationContextProcessor.detectAbortingCalculator(evaluationContext)
                                .thenCompose(ignored -> this.processResourceWithTimeWindows(evaluationContext, resourceContext, timeWindow)))
                .orElse(CompletableFutures.COMPLETED_VOID_FUTURE);
    }

    private CompletableFuture<Void> processResourceWithTimeWindows(EvaluationContext evaluationContext,
                                                                   ResourceEvaluationContext resourceContext,
                                                                   final TimeWindow calculatorTimeWindow) {
        // A missing since bound is passed as null; the pageable is read from the context, so each
        // call fetches the page after the one last processed.
        return resourceChangeEventLogDataService.getAll(evaluationContext.getTenantId(),
                calculatorTimeWindow.getSince().orElse(null),
                calculatorTimeWindow.getUntil(),
                resourceContext.getProvisioningResourceType(),
                resourceContext.getResourceChangeEventQueryStatus().getNextPageable())
                .thenApplyAsync(resourceChangeEventLogSlice -> {
                    // Must run before the next call to process, otherwise the next query would
                    // read the same pageable and fetch the same page again.
                    resourceContextProcessor.moveResourceChangeEventLogToNextPage(resourceContext, resourceChangeEventLogSlice);
                    return resourceChangeEventLogSlice.getContent();
                }, executor)
                .thenCompose(resourceChangeEventLogList -> {
                    // Only non-empty pages are logged; empty ones still pass through every stage.
                    if (!resourceChangeEventLogList.isEmpty()) {
                        log.info("Processing change events: {} for {}",
                                resourceChangeEventLogList.size(),
                                resourceContext.getProvisioningResourceType());
                    }
                    // Hands the whole page on unchanged so the deletion stage sees every event.
                    return this.setUpsertResourceInternalIdsToResourceContext(resourceContext, resourceChangeEventLogList);
                })
                .thenCompose(resourceChangeEventLogList -> this.deleteProvisioningResourceWhoseParentIsDeleted(evaluationContext, resourceContext, resourceChangeEventLogList))
                .thenCompose(resourceChangeEventLogList -> this.updateDesiredHashOnDeletedRecords(evaluationContext, resourceContext, resourceChangeEventLogList))
                .thenApplyAsync(none -> resourceContext.getResourceChangeEventQueryStatus().hasNextPage(), executor)
                .thenCompose(hasNextPage -> {
                    // Only a false answer stops the loop; otherwise process is called again for
                    // the next page.
                    if (Boolean.FALSE.equals(hasNextPage)) {
                        log.debug("No more data for resourceType: {}", resourceContext.getProvisioningResourceType());
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    return this.process(evaluationContext, resourceContext);
                });
    }


    /**
     * Receives only the deleted events passed on by deleteProvisioningResourceWhoseParentIsDeleted
     * and keeps those not removed directly: deleted events whose parent is not flagged deleted,
     * and USER or GROUP events whose parent is deleted but whose directories selection is absent
     * or disabled. Their provisioning state stays but its desired hash is set to null.
     */
    private CompletableFuture<Void> updateDesiredHashOnDeletedRecords(EvaluationContext evaluationContext,
                                                                      ResourceEvaluationContext resourceContext,
                                                                      List<ResourceChangeEventLog> resourceChangeEventLogList) {
        //identify modified and deleted
        return CompletableFuture.supplyAsync(() -> resourceChangeEventLogList.stream()
                        .filter(e -> !this.deleteDirectly(evaluationContext, e, resourceContext.getProvisioningResourceType()))
                        .map(ResourceChangeEventLog::getResourceInternalId)
                        .collect(Collectors.toList())
                , executor)
                .thenCompose(markDeletionResourceInternalIds -> {
                    // No candidates means no lookup, no update and no notification.
                    if (markDeletionResourceInternalIds.isEmpty()) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    return this.getProvisioningStateList(evaluationContext, resourceContext.getProvisioningResourceType(), markDeletionResourceInternalIds)
                            .thenApply(markedDeletionProvisioningStateList -> markedDeletionProvisioningStateList.stream()
                                    .map(e -> e.withDesiredHash(null)).collect(Collectors.toList()))
                            .thenCompose(markDeletionProvisionStates -> {
                                // The state list can be shorter than the id list when some ids
                                // have no stored state; an empty result skips the update, and the
                                // publish calculator is notified only after a non-empty update
                                // completes.
                                log.debug("Update {} entries with null hash", markDeletionProvisionStates.size());
                                return markDeletionProvisionStates.isEmpty() ? CompletableFutures.COMPLETED_VOID_FUTURE :
                                        provisioningStateDataService
                                                .updateAllAfterEvaluation(markDeletionProvisionStates)
                                                .thenRunAsync(() -> ProcessorUtil.notifyPublishCalculator(calculationJobDataChangeNotifier, evaluationContext), executor);
                            });
                });
    }

    /**
     * Splits out the deleted events, deletes the provisioning state of those deleteDirectly
     * accepts, then returns the deleted events, not the whole page, so the next stage handles only
     * deletions. Example, for a type other than USER or GROUP: a page with an update, a deleted
     * event with a deleted parent and a deleted event with a live parent passes the last two on,
     * and only the middle one's state is removed.
     */
    private CompletableFuture<List<ResourceChangeEventLog>> deleteProvisioningResourceWhoseParentIsDeleted(EvaluationContext evaluationContext,
                                                                                                           ResourceEvaluationContext resourceContext,
                                                                                                           List<ResourceChangeEventLog> resourceChangeEventLogList) {
        return CompletableFuture.supplyAsync(() -> resourceChangeEventLogList.stream()
                        .filter(ResourceChangeEventLog::isDeleted)
                        .collect(Collectors.toList())
                , executor)
                .thenCompose(deletedResourceList -> CompletableFuture.supplyAsync(() ->
                        deletedResourceList.stream()
                                .filter(e -> this.deleteDirectly(evaluationContext, e, resourceContext.getProvisioningResourceType()))
                                .map(ResourceChangeEventLog::getResourceInternalId)
                                .collect(Collectors.toList())
                        , executor)
                        .thenCompose(directDeletedResourceInternalIds -> {
                            // An empty id list skips both the log and the delete.
                            if (directDeletedResourceInternalIds.isEmpty()) {
                                return CompletableFutures.COMPLETED_VOID_FUTURE;
                            }

                            log.debug("Delete {} ProvisioningState entries", directDeletedResourceInternalIds.size());
                            return this.deleteProvisioningStateEntities(evaluationContext.getTenantId(),
                                    evaluationContext.getConfigId(),
                                    resourceContext.getProvisioningResourceType(),
                                    directDeletedResourceInternalIds);
                        })
                        .thenApply(ignored -> deletedResourceList));
    }

    /**
     * Queues the internal id of every non-deleted event in the context's out-of-band set, where
     * ids repeated across pages collapse into one; the page list itself is passed on unchanged.
     */
    private CompletableFuture<List<ResourceChangeEventLog>> setUpsertResourceInternalIdsToResourceContext(ResourceEvaluationContext resourceContext, List<ResourceChangeEventLog> resourceChangeEventLogList) {
        return CompletableFuture.supplyAsync(() -> resourceContext
                        .addUpsertOutOfBoundResourceInternalIds(resourceChangeEventLogList
                                .stream()
                                .filter(e -> !e.isDeleted())
                                .map(ResourceChangeEventLog::getResourceInternalId)
                                .collect(Collectors.toList())), executor)
                .thenApply(ignored -> resourceChangeEventLogList);
    }

    private CompletableFuture<List<ProvisioningState>> getProvisioningStateList(EvaluationContext evaluationContext,
                                                                                ProvisioningResourceType provisioningResourceType,
                                                                                List<Long> resourceInternalIds) {
        // An empty id list returns an empty list without querying the data service.
        if (resourceInternalIds.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        return provisioningStateDataService.findAllByResourceInternalIdIn(evaluationContext.getTenantId(),
                evaluationContext.getConfigId(),
                provisioningResourceType,
                resourceInternalIds);
    }

    /**
     * Decides whether a deleted event's state is removed outright. Only events whose parent was
     * deleted qualify; for USER and GROUP the directories selection must also exist and be
     * enabled, with a null selection counting as disabled. Any other type with a deleted parent is
     * removed directly.
     */
    private boolean deleteDirectly(EvaluationContext evaluationContext, ResourceChangeEventLog resourceChangeEventLog, ProvisioningResourceType provisioningResourceType) {
        if (!resourceChangeEventLog.isParentDeleted()) {
            return false;
        }

        if (provisioningResourceType.equals(ProvisioningResourceType.USER) ||
                provisioningResourceType.equals(ProvisioningResourceType.GROUP)) {
            return Optional.ofNullable(evaluationContext.getResourcesSelection().getDirectories())
                    .map(ResourceConfiguration::isEnabled).orElse(false);
        }
        return true;
    }

    private CompletableFuture<Void> deleteProvisioningStateEntities(String tenantId, Integer configId,
                                                                    ProvisioningResourceType provisioningResourceType,
                                                                    List<Long> parentDeletedResourceInternalIds) {
        // Guards against an empty id list, which the only caller already rules out.
        if (parentDeletedResourceInternalIds.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        return this.provisioningStateDataService.deleteAllByResourceInternalIdIn(tenantId, configId, provisioningResourceType,
                parentDeletedResourceInternalIds);
    }
}
