/*
 * Runs a migration reporting job for one provisioning config as a resumable, stage-by-stage walk.
 * The public calculate loads the config and asks ReportingRunManager for a reporting state. With
 * none it ends as a no-op; otherwise it builds a ReportingContext (adapter client, reporting
 * config, CSV serializers), seeds counts and starts calculateDiff. Each step runs the current
 * stage's Reporter, if any, from the stored bookmark, then updateReportingState saves the bookmark
 * or advances the stage, and calculateDiff recurses until POST_PROCESS completes the run.
 * Duplicate-entity errors fail the run; other errors reach
 * handleMigrationReportingCalculatorExceptions, which turns them into a job result.
 */
package com.vmware.vidm.usergroup.calculator.migration;

import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.Calculator;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.usergroup.CalculatorTypes;
import com.vmware.vidm.usergroup.calculator.CalculatorConfigParserHelper;
import com.vmware.vidm.usergroup.calculator.UserGroupCalculatorHelper;
import com.vmware.vidm.usergroup.calculator.migration.model.MigrationCalculatorAbortedException;
import com.vmware.vidm.usergroup.calculator.migration.model.MigrationCalculatorConfig;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.report.serializer.MigrationReportCsvSerializerFactory;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.NewEntityReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.Reporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.ReporterProvider;
import com.vmware.vidm.usergroup.calculator.migration.reporter.impl.ReportingPostProcessor;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.exceptions.DuplicateEntitiesInReportException;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationCalculationException;
import com.vmware.vidm.usergroup.model.exceptions.migration.reports.ReportingRunValidationFailureException;
import com.vmware.vidm.usergroup.model.migration.diff.DiffSummary;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingProgress;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStage;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;
import com.vmware.vidm.usergroup.provisioning.exceptions.ProvisioningConnectionFailedException;
import com.vmware.vidm.usergroup.service.migration.reporting.MigrationReportingConfigurationService;
import com.vmware.vidm.usergroup.service.migration.reporting.ReportingRunManager;
import com.vmware.vidm.usergroup.service.migration.reporting.ReportingStateService;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigService;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Fields are set once in the constructor. Per-run data travels down the future chain in
 * ReportingContext and ReportingState instead of being kept in fields.
 */
public class MigrationReportingCalculator implements Calculator {

    private static final Logger log = LoggerFactory.getLogger(MigrationReportingCalculator.class);
    /**
     * Joins tenant id, reporting state id and a random UUID into a slash-separated base report
     * path.
     */
    private static final String BASE_PATH_FORMAT = "%s/%s/%s";

    private final ProvisioningConfigService provisioningConfigService;
    private final ReporterProvider reporterProvider;
    private final ReportingPostProcessor reportingPostProcessor;
    private final MigrationReportCsvSerializerFactory migrationReportCsvSerializerFactory;
    private final MigrationReportingConfigurationService migrationReportingConfigurationService;
    private final UserGroupCalculatorHelper userGroupCalculatorHelper;
    /**
     * Runs the count seeding, the abort check at each stage and the diff error handling. The
     * qualifier selects the businessOperationsExecutorUgs bean.
     */
    private final ContextPassingExecutor executor;
    private final MigrationCalculatorConfig migrationCalculatorConfig;
    private final ReportingCountService reportingCountService;
    private final ReportingRunManager reportingRunManager;
    private final ReportingStateService reportingStateService;

    public MigrationReportingCalculator(final Map<String, String> properties,
                                        final ProvisioningConfigService provisioningConfigService,
                                        final ReporterProvider reporterProvider,
                                        final ReportingPostProcessor reportingPostProcessor,
                                        final MigrationReportCsvSerializerFactory migrationReportCsvSerializerFactory,
                                        final MigrationReportingConfigurationService migrationReportingConfigurationService,
                                        final UserGroupCalculatorHelper userGroupCalculatorHelper,
                                        final ReportingCountService reportingCountService,
                                        final ReportingRunManager reportingRunManager,
                                        final ReportingStateService reportingStateService,
                                        @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor executor) {
        this.provisioningConfigService = provisioningConfigService;
        this.reporterProvider = reporterProvider;
        this.reportingPostProcessor = reportingPostProcessor;
        this.migrationReportCsvSerializerFactory = migrationReportCsvSerializerFactory;
        this.migrationReportingConfigurationService = migrationReportingConfigurationService;
        this.userGroupCalculatorHelper = userGroupCalculatorHelper;
        this.reportingCountService = reportingCountService;
        // Reads pageSize and maxRetryAttempts as integers and initialDelayForRetry as an ISO-8601
        // duration such as PT2S, all through safeGetConfigValue. The result is shared by every
        // run's context and retry config.
        this.migrationCalculatorConfig = new MigrationCalculatorConfig()
                .withPageSize(CalculatorConfigParserHelper.safeGetConfigValue(properties, "pageSize", Integer::parseInt))
                .withMaxRetryAttempts(CalculatorConfigParserHelper.safeGetConfigValue(properties, "maxRetryAttempts", Integer::parseInt))
                .withInitialRetryDelay(CalculatorConfigParserHelper.safeGetConfigValue(properties, "initialDelayForRetry", Duration::parse));
        this.reportingRunManager = reportingRunManager;
        this.reportingStateService = reportingStateService;
        this.executor = executor;
    }

    public CompletableFuture<CalculationJobExecutionResult> calculate(
            CalculationJobExecutionReference calculationJobExecutionReference,
            CalculationJobExecutionStatus calculationJobExecutionStatus) {
        CalculationJobKey calculationJobKey = calculationJobExecutionReference.getKey();
        String tenantId = calculationJobKey.getTenantId();
        // This parse runs before any future exists. A malformed id therefore throws out of
        // calculate instead of reaching the failure handler below.
        UUID configId = UUID.fromString(calculationJobKey.getId());
        // Starts empty and is filled once the config loads, so the failure handler can name the
        // target system. If the config lookup itself fails, the handler logs an empty name.
        AtomicReference<String> provisioningConfigName = new AtomicReference<>("");
        log.info("Starting migration calculator run for tenant [{}], config [{}]", tenantId, configId);

        return provisioningConfigService.get(tenantId, configId)
                .thenCompose(provisioningConfig -> {
                    provisioningConfigName.set(provisioningConfig.getName());
                    return reportingRunManager.validateAndGetInProgressReport(provisioningConfig)
                            .thenCompose(optionalReportingState -> {
                                // With no reporting state returned, the job ends as SUCCESS_NO_OP
                                // without contacting the adapter or building a context.
                                if (optionalReportingState.isEmpty()) {
                                    return CompletableFuture.completedFuture(new CalculationJobExecutionResult(CalculationJobExecutionOutcome.SUCCESS_NO_OP));
                                }
                                return calculate(calculationJobExecutionStatus, tenantId, provisioningConfig, defaultReportingStateForNoProgress(optionalReportingState.get()));
                            });
                })
                // in case of success, return the calculation result, failure will be handled separately
                .handleAsync((jobResult, exception) -> exception == null
                        ? CompletableFuture.completedFuture(jobResult)
                        : handleMigrationReportingCalculatorExceptions(calculationJobExecutionReference, exception, Optional.ofNullable(calculationJobExecutionStatus), provisioningConfigName.get()))
                .thenCompose(Function.identity());
    }

    /**
     * Steps run strictly in order: build the context, seed the initial counts on the executor,
     * then run the whole stage walk. SUCCESS_CLEAN_UP is reported only after calculateDiff
     * completes, which includes the case where a duplicate-entity error was turned into a failed
     * run.
     */
    private CompletableFuture<CalculationJobExecutionResult> calculate(
            CalculationJobExecutionStatus calculationJobExecutionStatus, String tenantId,
            ProvisioningConfig provisioningConfig, ReportingState reportingState) {

        return buildReportingContext(tenantId, provisioningConfig, reportingState, calculationJobExecutionStatus)
                .thenComposeAsync(reportingContext -> reportingCountService.setInitialCountsInDiffSummary(tenantId, reportingContext, reportingState.getDiffSummary()), executor)
                .thenCompose(reportingContext -> calculateDiff(reportingContext, reportingState))
                .thenApply(v0id -> new CalculationJobExecutionResult(CalculationJobExecutionOutcome.SUCCESS_CLEAN_UP));
    }

    private ReportingState defaultReportingStateForNoProgress(ReportingState reportingState) {
        if (reportingState.getReportingProgress() == null) {
            // no progress yet: start at the group diff stage with a fresh base report path and diff summary
            return reportingState
                    .withReportingProgress(new ReportingProgress()
                            .withCurrentReportingStage(ReportingStage.PROCESS_GROUP_DIFF)
                            .withBaseReportPath(buildBaseReportPath(reportingState)))
                    .withDiffSummary(new DiffSummary());
        }
        // A state that already has progress is returned unchanged, so its stage, bookmark, base
        // path and diff summary carry on from where they were.
        return reportingState;
    }

    private String buildBaseReportPath(ReportingState reportingState) {
        // Example: tenant acme with state id 7 gives acme/7/<random UUID>. This is only built when
        // progress is null, so a resumed run keeps the path it started with.
        return String.format(BASE_PATH_FORMAT, reportingState.getTenantId(), reportingState.getId(), UUID.randomUUID());
    }

    /**
     * The abort flag is passed as the status's isAborted method reference rather than as its
     * current value.
     */
    private CompletableFuture<ReportingContext> buildReportingContext(
            final String tenantId, final ProvisioningConfig provisioningConfig, final ReportingState reportingState,
            final CalculationJobExecutionStatus calculationJobExecutionStatus) {
        // calculationJobExecutionStatus must not be null here, because Optional.of and the
        // isAborted method reference both throw NullPointerException on null. The adapter client,
        // reporting config and serializer map are then loaded one after another.
        return userGroupCalculatorHelper.createAdapterClient(provisioningConfig, Optional.of(calculationJobExecutionStatus), Optional.of(getRetryConfig()))
                .thenCompose(adapterClient -> migrationReportingConfigurationService.loadMigrationReportingConfig(tenantId, provisioningConfig)
                        .thenCompose(migrationReportingConfig -> migrationReportCsvSerializerFactory.getDiffObjectCsvSerializerMap(tenantId, provisioningConfig.getName(), reportingState.getReportRunConfig().getAttributesToIgnore())
                                .thenApply(csvSerializerMap ->
                                        new ReportingContext(tenantId)
                                                .withAdapterClient(adapterClient)
                                                .withProvisioningConfig(provisioningConfig)
                                                .withMigrationReportingConfig(migrationReportingConfig)
                                                .withMigrationCalculatorConfig(migrationCalculatorConfig)
                                                .withCsvSerializationMap(csvSerializerMap)
                                                .withBaseReportPath(reportingState.getReportingProgress().getBaseReportPath())
                                                .withReportRunConfig(reportingState.getReportRunConfig())
                                                .withCalculatorAborted(calculationJobExecutionStatus::isAborted))));
    }

    private ClientConfig.RetryConfig getRetryConfig() {
        // The wait for attempt n is 2^(n-1) times the initial delay in milliseconds. With PT0.5S,
        // attempts 1, 2 and 3 wait 500, 1000 and 2000. The int cast applies only to the power, so
        // the product stays a long.
        return new ClientConfig.RetryConfig()
                .withMaxRetries(migrationCalculatorConfig.getMaxRetryAttempts())
                .withBackoffStrategy(attemptNum -> (int) Math.pow(2, (attemptNum - 1)) * migrationCalculatorConfig.getInitialRetryDelay().toMillis());
    }

    /**
     * Recursive stage walk. Each call handles the stage in reportingState and, unless that stage
     * is COMPLETE or POST_PROCESS, calls itself with the state returned by updateReportingState.
     * An incomplete result repeats the same stage from the new bookmark; a complete one moves to
     * stage.next(). Each level attaches its own exceptionallyComposeAsync handler, so the
     * innermost level sees a failure first, with the state that was current at that step.
     */
    private CompletableFuture<Void> calculateDiff(final ReportingContext reportingContext,
                                                  final ReportingState reportingState) {
        // fail run if calculator was aborted, otherwise get current reporting state stage
        return CompletableFuture.supplyAsync(() -> {
                    if (reportingContext.isCalculatorAborted()) {
                        // Thrown inside supplyAsync, so it fails the future instead of escaping.
                        // It then passes through the diff error handler, which rethrows it.
                        throw new MigrationCalculatorAbortedException();
                    }

                    return reportingState.getReportingProgress().getCurrentReportingStage();
                }, executor)
                // if current stage is complete stop diff calculation and exit
                .thenCompose(reportingStage -> {
                    // COMPLETE ends the walk at once and saves nothing.
                    if (ReportingStage.COMPLETE.equals(reportingStage)) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }

                    // POST_PROCESS ends the walk without recursing; postProcess advances the state
                    // and completes the run itself.
                    if (ReportingStage.POST_PROCESS.equals(reportingStage)) {
                        return postProcess(reportingContext, reportingState);
                    }

                    Optional<Reporter> reporter = reporterProvider.getReporter(reportingStage);
                    if (reporter.isPresent()) {
                        return getProcessingResult(reporter.get(), reportingContext, reportingState)
                                .thenCompose(diffProcessingResult ->
                                        // update reporting state after diff calculation
                                        updateReportingState(reportingContext, reportingState, diffProcessingResult)
                                                // trigger next stage
                                                .thenCompose(updatedReportingState -> calculateDiff(reportingContext, updatedReportingState)));
                    } else {
                        log.info("No reporter returned for reporting stage: {}", reportingStage);
                        // A stage with no reporter is recorded as complete through an empty
                        // ProcessingResult, which moves the walk on to the next stage.
                        return updateReportingState(reportingContext, reportingState, new ProcessingResult().setComplete(true))
                                .thenCompose(updatedReportingState -> calculateDiff(reportingContext, updatedReportingState));
                    }
                })
                .exceptionallyComposeAsync(ex -> handleDiffErrorsAndUpdateReportingState(reportingState, reportingContext.getProvisioningConfig(), ex), executor);
    }

    private CompletableFuture<Void> postProcess(final ReportingContext reportingContext,
                                                final ReportingState reportingState) {
        // The post processor returns the final diff summary. The state is marked COMPLETED with
        // it, and that status makes updateReportingState hand the state to
        // reportingRunManager.complete instead of saving it through reportingStateService.
        return reportingPostProcessor.postProcess(reportingContext, reportingContext.getBaseReportPath(), reportingState.getDiffSummary())
                .thenCompose(diffSummary -> updateReportingState(reportingContext, reportingState.withReportingStatus(ReportingStatus.COMPLETED).withDiffSummary(diffSummary), new ProcessingResult().setComplete(true)))
                .thenAccept(updatedReportingState -> log.info("Post processing completed for tenant {}", reportingContext.getTenantId()));
    }

    private CompletableFuture<ProcessingResult> getProcessingResult(final Reporter reporter,
                                                                    final ReportingContext reportingContext,
                                                                    final ReportingState reportingState) {
        // NewEntityReporter is tested before DiffReporter, so a reporter matching both takes the
        // new-entity path. Both resume from the stored bookmark, which updateReportingState clears
        // whenever a stage completes.
        if (reporter instanceof NewEntityReporter) {
            log.info("Generating new entity diff");
            return ((NewEntityReporter) reporter).generateNewEntityDiff(reportingContext, reportingState.getReportingProgress().getBookmark());
        } else if (reporter instanceof DiffReporter) {
            log.info("Generating diff");
            return ((DiffReporter) reporter).generateDiff(reportingContext, reportingState.getReportingProgress().getBookmark());
        } else {
            // Called inside a thenCompose lambda in calculateDiff, so this surfaces as a failed
            // future and ends up at the job failure handler.
            throw new MigrationCalculationException("Calculation Failed: Unknown Reporter hierarchy: " + reporter.getClass());
        }
    }

    private CompletableFuture<ReportingState> updateReportingState(
            ReportingContext reportingContext, ReportingState reportingState, final ProcessingResult processingResult) {
        // The abort is checked again before saving, so a job aborted mid-stage does not persist
        // the last result. The exception fails the enclosing thenCompose.
        if (reportingContext.isCalculatorAborted()) {
            throw new MigrationCalculatorAbortedException();
        }

        // check if current processing was completed or an intermediate state was saved
        if (processingResult.isComplete()) {
            // move progress to the next stage
            ReportingProgress currentReportingProgress = reportingState.getReportingProgress();
            // Completion moves to currentStage.next() and clears the bookmark, so the next stage's
            // reporter starts with no bookmark. In both branches the result's summary is added to
            // the running total.
            reportingState = reportingState
                    .withReportingProgress(currentReportingProgress
                            .withCurrentReportingStage(currentReportingProgress.getCurrentReportingStage().next())
                            .withBookmark(null))
                    .withDiffSummary(reportingState.getDiffSummary()
                            .add(processingResult.getDiffSummary()));
            log.info("Processing complete, moving to next stage of reporting : {}", reportingState.getReportingProgress().getCurrentReportingStage());
        } else {
            // save progress until processing is complete
            reportingState = reportingState
                    .withDiffSummary(reportingState.getDiffSummary().add(processingResult.getDiffSummary()))
                    .withReportingProgress(reportingState.getReportingProgress()
                            .withBookmark(processingResult.getBookmark()));

            log.info("Saving reporting progress for stage : {}", reportingState.getReportingProgress().getCurrentReportingStage());
        }

        // In this class only postProcess sets COMPLETED, so every other update is saved through
        // reportingStateService. The completed state goes to reportingRunManager.complete together
        // with the provisioning config.
        return ReportingStatus.COMPLETED.equals(reportingState.getReportingStatus()) ?
                reportingRunManager.complete(reportingState, reportingContext.getProvisioningConfig()) :
                reportingStateService.updateReportingState(reportingState);
    }

    private CompletableFuture<Void> handleDiffErrorsAndUpdateReportingState(final ReportingState reportingState,
                                                                            final ProvisioningConfig provisioningConfig,
                                                                            final Throwable ex) {
        Throwable throwable = ExceptionUtils.cleanseTop(ex);
        if (throwable instanceof DuplicateEntitiesInReportException exception) {
            // mark migration run as failed and skip any additional reporting
            log.warn("Reporting failed for tenant {} due to duplicate entities", reportingState.getTenantId());
            // The run is failed with the exception's key as the failure reason. A completed future
            // is then returned, so the job itself still finishes as SUCCESS_CLEAN_UP.
            return updateReportingStateForFailedCalculatorRun(exception.getKey(), reportingState, provisioningConfig)
                    .thenCompose(updatedReportingState -> CompletableFutures.COMPLETED_VOID_FUTURE);
        } else {
            // Other errors are rethrown wrapped in CompletionException. Each enclosing
            // calculateDiff level rethrows them in turn until they reach the handler in the public
            // calculate.
            throw new CompletionException(throwable);
        }
    }

    private CompletableFuture<ReportingState> updateReportingStateForFailedCalculatorRun(final String failureReason,
                                                                                         final ReportingState reportingState, final ProvisioningConfig provisioningConfig) {
        // Records the failure key on the progress before the state is handed to
        // reportingRunManager.fail.
        return reportingRunManager.fail(reportingState.withReportingProgress(
                reportingState.getReportingProgress().withFailureReasonKey(failureReason)
        ), provisioningConfig);
    }

    private CompletableFuture<CalculationJobExecutionResult> handleMigrationReportingCalculatorExceptions(
            final CalculationJobExecutionReference calculationJobExecutionReference,
            final Throwable e,
            final Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOpt,
            final String targetSystemName) {

        final Throwable throwable = ExceptionUtils.cleanseTop(e);
        // The throwable is an extra argument beyond the two placeholders, so SLF4J logs it with
        // its stack trace.
        log.error("Reporting calculator failed for {} and targetSystemName: {}",
                calculationJobExecutionReference,
                targetSystemName,
                throwable);

        // A connection failure is first reported to onOutboundConnectionFailure. Since this branch
        // does not return, it then falls through to the generic handler below like any other
        // error.
        if (throwable instanceof ProvisioningConnectionFailedException) {
            userGroupCalculatorHelper.onOutboundConnectionFailure(throwable, calculationJobExecutionStatusOpt, targetSystemName);
        } else if (throwable instanceof ReportingRunValidationFailureException) {
            // validation failures end the job with clean up
            return CompletableFuture.completedFuture(
                    new CalculationJobExecutionResult(CalculationJobExecutionOutcome.SUCCESS_CLEAN_UP));
        }

        // let the helper turn any other failure into a job result
        return CompletableFuture.completedFuture(userGroupCalculatorHelper.handleExceptionsDuringCalculatorJobExecution(calculationJobExecutionReference, throwable, CalculatorTypes.MIGRATION_REPORTING));
    }
}
