/*
 * Evaluates provisioning for one provisioning config, either as a scheduled job over a time window
 * or for a single user given by internal id. Both paths load the config and build an
 * EvaluationContext on the shared executor. They then record which directories to skip and run
 * each resource evaluation context in order: a change-event step followed by a resource step. The
 * migration notification is sent only when the context has a time window. Both public entry points
 * turn failures into results through the shared calculator helper, and the scheduled path also
 * moves the checkpoint to the window's end on success.
 */
package com.vmware.vidm.usergroup.calculator;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.Calculator;
import com.vmware.vidm.calculators.TimeWindow;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.CalculatorTypes;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.EvaluationContext;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.EvaluationContextProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context.ResourceEvaluationContext;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceChangeEventProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceEvaluatorFactory;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceEvaluatorService;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator.ResourceProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.EvaluationCalculatorConfig;
import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.service.ReportingCalculatorNotifierService;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigService;
import com.vmware.vidm.usergroup.utils.MetricsPublisherService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvisioningEvaluationCalculator implements Calculator {
    private static final Logger log = LoggerFactory.getLogger(ProvisioningEvaluationCalculator.class);

    private ResourceEvaluatorFactory resourceEvaluatorFactory;

    private ProvisioningConfigService provisioningConfigService;

    private EvaluationContextProcessor evaluationContextProcessor;

    private ResourceChangeEventProcessor resourceChangeEventProcessor;

    private ResourceProcessor resourceProcessor;

    private UserGroupCalculatorHelper userGroupCalculatorHelper;

    private MetricsPublisherService metricsPublisherService;

    /**
     * Runs the context-building and directory-filtering stages, so that work happens on this
     * executor rather than on whichever thread completed the previous future.
     */
    private ContextPassingExecutor executor;

    /**
     * Built once per instance from the properties; only its page size is set here.
     */
    private EvaluationCalculatorConfig evaluationCalculatorConfig;

    private DirectoryDataService directoryDataService;

    private ReportingCalculatorNotifierService reportingCalculatorNotifierService;

    // Names of directories excluded from evaluation
    public static final String VCS_AUTH_DIRECTORY_NAME = "vcs_oidc_jit_directory";
    /**
     * This name is matched exactly and is always excluded. The VCS name, by contrast, is matched
     * ignoring case and is excluded only when the context does not include the VCS JIT directory.
     */
    public static final String WS1_SUPPORT_DIRECTORY_NAME = "ws1-support";

    protected ProvisioningEvaluationCalculator(final Map<String, String> properties,
                                                 final ResourceEvaluatorFactory resourceEvaluatorFactory,
                                                 final ProvisioningConfigService provisioningConfigService,
                                                 final EvaluationContextProcessor evaluationContextProcessor,
                                                 final ResourceChangeEventProcessor resourceChangeEventProcessor,
                                                 final ResourceProcessor resourceProcessor,
                                                 final DirectoryDataService directoryDataService,
                                                 final UserGroupCalculatorHelper userGroupCalculatorHelper,
                                                 final MetricsPublisherService metricsPublisherService,
                                                 final ReportingCalculatorNotifierService reportingCalculatorNotifierService,
                                                 final ContextPassingExecutor executor
                                                 ) {
        this.resourceChangeEventProcessor = resourceChangeEventProcessor;
        this.resourceProcessor = resourceProcessor;
        this.executor = executor;
        this.evaluationContextProcessor = evaluationContextProcessor;
        this.provisioningConfigService = provisioningConfigService;
        this.resourceEvaluatorFactory = resourceEvaluatorFactory;
        this.userGroupCalculatorHelper = userGroupCalculatorHelper;
        this.metricsPublisherService = metricsPublisherService;
        // The pageLimit value is trimmed and parsed as an int. For example, " 50 " gives 50, while
        // a missing or blank value gives an empty Optional. A value such as "abc" also gives
        // empty, and the helper logs the parse error.
        this.evaluationCalculatorConfig = new EvaluationCalculatorConfig()
                .withPageSize(CalculatorConfigParserHelper.safeGetConfigValue(properties, "pageLimit", Integer::parseInt));
        this.directoryDataService = directoryDataService;
        this.reportingCalculatorNotifierService = reportingCalculatorNotifierService;

        log.debug("Created calculator instance with properties: {}, config: {}", properties, evaluationCalculatorConfig);
    }

    /**
     * Single-user path: no job status is passed, so the context comes from
     * newEvaluationContextForOneUser. A null id fails at once with an IllegalArgumentException
     * future and a published exception metric, without loading the config. Later failures go to
     * the one-user exception handler.
     */
    public CompletableFuture<Void> calculateOneUser(final CalculationJobExecutionReference reference, final Long userInternalId) {
        if (userInternalId == null) {
            String errorMessage = "JIT Provision, missing user internalId";
            log.error(errorMessage);
            metricsPublisherService.publishCalculatorExceptionMetric();
            return CompletableFutures.failed(new IllegalArgumentException(errorMessage));
        } else {
            return calculate(reference, Optional.empty(), Optional.ofNullable(userInternalId))
                    .exceptionally(e -> userGroupCalculatorHelper.handleExceptionDuringOneUserCalculatorJobExecution(
                            reference, e, userInternalId, CalculatorTypes.PROVISIONING_EVAL));
        }
    }

    /**
     * Scheduled entry point. On success the checkpoint moves to the window's until time and
     * SUCCESS is returned. On failure the helper builds the result, and this method does not move
     * the checkpoint.
     */
    @Override
    public CompletableFuture<CalculationJobExecutionResult> calculate(final CalculationJobExecutionReference calculationJobExecutionReference,
                                                                      final CalculationJobExecutionStatus calculationJobExecutionStatus) {
        log.info("Start of prov-eval calculator for job: {}, executionId: {} and timeWindow {}",
                calculationJobExecutionReference.getKey(), calculationJobExecutionReference.getExecutionId(),
                calculationJobExecutionStatus.getTimeWindow());
        return calculate(calculationJobExecutionReference, Optional.of(calculationJobExecutionStatus), Optional.empty())
            .thenApply(ignored -> {
                log.info("Completed prov-eval calculator for job {}, executionId: {}",
                        calculationJobExecutionReference.getKey(), calculationJobExecutionReference.getExecutionId());
                calculationJobExecutionStatus.withCheckpoint(calculationJobExecutionStatus.getTimeWindow().getUntil());
                return new CalculationJobExecutionResult(CalculationJobExecutionOutcome.SUCCESS);
            })
            .exceptionally(e -> userGroupCalculatorHelper.handleExceptionsDuringCalculatorJobExecution(
                    calculationJobExecutionReference, e, CalculatorTypes.PROVISIONING_EVAL));
    }

    /**
     * A present status always decides the context; the user id is used only when the status is
     * empty, and if both are empty the stage fails with IllegalArgumentException. The stages run
     * strictly in order: excluded directory ids are set before any resource is processed, and
     * notification waits for the last resource.
     */
    private CompletableFuture<Void> calculate(final CalculationJobExecutionReference calculationJobExecutionReference,
                                                   final Optional<CalculationJobExecutionStatus> calculationJobExecutionStatus,
                                                   final Optional<Long> internalUserIdOpt) {
        final String tenantId = calculationJobExecutionReference.getKey().getTenantId();
        // The job key id must be a UUID string; otherwise UUID.fromString throws here, before any
        // future is created.
        final UUID configId = UUID.fromString(calculationJobExecutionReference.getKey().getId());

        return provisioningConfigService.get(tenantId, configId)
                .thenApplyAsync(provisioningConfig -> calculationJobExecutionStatus.map(status ->
                        evaluationContextProcessor.newEvaluationContext(
                                calculationJobExecutionReference, status,
                                provisioningConfig, evaluationCalculatorConfig.getPageSize()))
                        .orElseGet(() -> internalUserIdOpt.map(internalUserId ->
                                evaluationContextProcessor.newEvaluationContextForOneUser(provisioningConfig, internalUserId))
                                .orElseThrow(() -> new IllegalArgumentException("JIT Provision, missing user internalId"))), executor)
                .thenCompose(this::loadExcludedDirectoryIds)
                .thenCompose(this::processResourceContext)
                .thenCompose(this::notifyMigrationCalculatorIfPresent);
    }

    /**
     * Loads every directory of the tenant, pending deletes included, keeps those whose names match
     * the exclusion rules, and stores their internal ids on the context. When nothing matches, the
     * original context is passed on unchanged instead of being given an empty set. Both stages run
     * on the shared executor.
     */
    private CompletableFuture<EvaluationContext> loadExcludedDirectoryIds(EvaluationContext evaluationContext) {
        return directoryDataService.getAllIncludingPendingDelete(evaluationContext.getTenantId()).
            thenApplyAsync(directories -> directories.stream().
                filter(e -> shouldExcludeDirectory(e.getName(), evaluationContext)).
                collect(Collectors.toSet()), this.executor).
            thenApplyAsync(excludedDirectories -> excludedDirectories.isEmpty() ? evaluationContext :
                evaluationContext.withExcludedDirectoryIds(excludedDirectories.stream().
                    map(Directory::getInternalId).
                    collect(Collectors.toSet())), this.executor);
    }

    /**
     * Example: for a tenant with directories named ws1-support and VCS_OIDC_JIT_DIRECTORY, both
     * are excluded when the context does not include the VCS JIT directory. When it does include
     * it, only ws1-support is excluded.
     */
    private boolean shouldExcludeDirectory(String directoryName, EvaluationContext evaluationContext) {
        return WS1_SUPPORT_DIRECTORY_NAME.equals(directoryName) ||
            shouldExcludeVcsDirectory(directoryName, evaluationContext);
    }

    /**
     * When the context opts into the VCS JIT directory, this returns false for any name.
     */
    private boolean shouldExcludeVcsDirectory(String directoryName, EvaluationContext evaluationContext) {
        return !evaluationContext.isIncludeVcsJitDirectory() &&
            VCS_AUTH_DIRECTORY_NAME.equalsIgnoreCase(directoryName);
    }

    /**
     * A context with no time window ends the chain with an already completed future. Otherwise the
     * notifier receives the tenant id, the job key id and the window's until time.
     */
    private CompletableFuture<Void> notifyMigrationCalculatorIfPresent(EvaluationContext evaluationContext) {
        final Optional<TimeWindow> timeWindowOptional = evaluationContext.getTimeWindowOptional();
        if (timeWindowOptional.isEmpty()) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        return reportingCalculatorNotifierService.notifyMigrationCalculatorIfPresent(evaluationContext.getCalculationJobKey().getTenantId(),
                evaluationContext.getCalculationJobKey().getId(), timeWindowOptional.get().getUntil());
    }

    /**
     * Replaces the processor on this instance and returns the same instance; later calculate calls
     * use the new processor.
     */
    @VisibleForTesting
    protected ProvisioningEvaluationCalculator withEvaluationContextProcessor(EvaluationContextProcessor evaluationContextProcessor) {
        this.evaluationContextProcessor = evaluationContextProcessor;
        return this;
    }

    @VisibleForTesting
    protected EvaluationCalculatorConfig getEvaluationCalculatorConfig() {
        return this.evaluationCalculatorConfig;
    }


    /**
     * Builds one sequential chain by attaching each resource step to the previous one with
     * thenCompose. Resource N+1 therefore starts only after resource N completes, in the order
     * returned by getOrderedResourceEvaluationContextsToProcess. An empty list returns the context
     * at once. A failing step skips the remaining steps and passes the failure to the caller.
     */
    private CompletableFuture<EvaluationContext> processResourceContext(final EvaluationContext evaluationContext) {
        CompletableFuture<EvaluationContext> processChain = CompletableFuture.completedFuture(evaluationContext);
        final String tenantId = evaluationContext.getTenantId();
        final Integer configId = evaluationContext.getConfigId();
        for (ResourceEvaluationContext resourceEvaluationContext : evaluationContext.getOrderedResourceEvaluationContextsToProcess()) {
            log.debug("Run resource evaluation. tenantId={}, configId={}, resourceEvaluationContext = {}",
                    tenantId, configId, resourceEvaluationContext);
            // The evaluator is fetched while the chain is being built, before any step has run,
            // and the lambda for that step captures it.
            final ResourceEvaluatorService resourceEvaluator =
                    resourceEvaluatorFactory.getResourceEvaluator(resourceEvaluationContext.getProvisioningResourceType());
            processChain = processChain.thenCompose(previous ->
                    executeEvaluation(evaluationContext, resourceEvaluationContext, resourceEvaluator).thenApply(ignored -> {
                        log.debug("Complete resource evaluation. tenantId={}, config={}, resourceEvaluationContext = {}",
                                tenantId, configId, resourceEvaluationContext);
                        // Every step yields the same context object, so
                        // notifyMigrationCalculatorIfPresent receives the context the chain
                        // started with.
                        return evaluationContext;
                    }));
        }
        return processChain;
    }

    /**
     * Change events for the resource are processed first. The resource processor runs only after
     * that future completes successfully.
     */
    private CompletableFuture<Void> executeEvaluation( final EvaluationContext evaluationContext,
                                                       final ResourceEvaluationContext resourceEvaluationContext,
                                                       final ResourceEvaluatorService evaluator) {
        return resourceChangeEventProcessor.process(evaluationContext, resourceEvaluationContext)
                .thenCompose(ignored -> resourceProcessor.process(evaluationContext, resourceEvaluationContext, evaluator));
    }
}
