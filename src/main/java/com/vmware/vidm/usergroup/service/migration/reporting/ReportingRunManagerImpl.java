/*
 * Runs the lifecycle of migration reporting runs for one provisioning config. create checks that
 * the migration state is REPORTING and that no reporting calculator job exists, fills in default
 * ignore attributes when the request has none, stores an IN_PROGRESS reporting state and then
 * creates the reporting calculator job. validateAndGetInProgressReport loads the single
 * IN_PROGRESS run and fails it if it has run too long. On a run's first iteration it also waits
 * for the evaluation calculator to catch up, then clears target resource ids and suspends that
 * calculator. fail, complete and cancel move the run to a terminal status through update, which
 * resumes the evaluation calculator before it saves the state. Most chained steps run on
 * businessOperationsExecutor.
 */
package com.vmware.vidm.usergroup.service.migration.reporting;

import com.google.common.collect.Maps;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobSuspension;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.calculators.runtime.CalculatorJobManagement;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.exceptions.migration.reports.MigrationReportException;
import com.vmware.vidm.usergroup.model.exceptions.migration.reports.ReportingRunValidationFailureException;
import com.vmware.vidm.usergroup.model.migration.reporting.CreateMigrationReport;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportRunConfig;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStatus;
import com.vmware.vidm.usergroup.service.migration.MigrationStateService;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * One bean serves both the internal ReportingRunManager interface and the ReportingRunApiManager
 * interface.
 */
@Service
@ParametersAreNonnullByDefault
public class ReportingRunManagerImpl implements ReportingRunManager, ReportingRunApiManager {

    private static final Logger log = LoggerFactory.getLogger(ReportingRunManagerImpl.class);
    /**
     * Passed as the wait flag to the evaluation job suspend call in suspendEvaluationCalculator.
     */
    private static final boolean WAIT_FOR_CALCULATOR_SUSPENSION = true;
    /**
     * Reason text stored in the CalculationJobSuspension when the evaluation calculator is paused
     * for a reporting run.
     */
    private static final String EVALUATION_CALCULATOR_JOB_SUSPENSION = "Suspending temporarily for migration reporting calculator to run";

    private final MigrationReportingConfigurationService migrationReportingConfigurationService;
    private final MigrationStateService migrationStateService;
    /**
     * The reporting and evaluation calculators each have a job service and a job management bean,
     * picked by qualifier. Every job key here is built from the tenant id and the string form of
     * provisioningConfig.getId().
     */
    private final CalculationJobService migrationReportingCalculationJobService;
    private final CalculationJobService evalCalculationJobService;
    private final CalculatorJobManagement migrationReportingCalculationJobManagement;
    private final CalculatorJobManagement evalCalculationJobManagement;
    private final ReportingStateService reportingStateService;
    private final ProvisioningStateDataService provisioningStateDataService;
    private final EntityFactory entityFactory;
    /**
     * Defaults to P1D, one day. It serves both as the maximum age of a run and as the length of
     * the evaluation calculator suspension.
     */
    private final Duration maxAllowedRunningTime;
    private final ContextPassingExecutor businessOperationsExecutor;

    @Autowired
    public ReportingRunManagerImpl(
            final MigrationReportingConfigurationService migrationReportingConfigurationService,
            final MigrationStateService migrationStateService,
            @Qualifier("calculationJobService@migration-reporting")
            final CalculationJobService migrationReportingCalculationJobService,
            @Qualifier("calculationJobService@prov-eval")
            final CalculationJobService evalCalculationJobService,
            @Qualifier("calculatorJobManagement@migration-reporting")
            final CalculatorJobManagement migrationReportingCalculationJobManagement,
            @Qualifier("calculatorJobManagement@prov-eval")
            final CalculatorJobManagement evalCalculationJobManagement,
            final ReportingStateService reportingStateService,
            final ProvisioningStateDataService provisioningStateDataService,
            final EntityFactory entityFactory,
            @Value("${usergroup.calculator.migration.reporting.calculator.max.allowed.running.time:P1D}") Duration maxAllowedRunningTime,
            @Qualifier("businessOperationsExecutorUgs")
            final ContextPassingExecutor businessOperationsExecutor) {
        this.migrationReportingConfigurationService = migrationReportingConfigurationService;
        this.migrationStateService = migrationStateService;
        this.migrationReportingCalculationJobService = migrationReportingCalculationJobService;
        this.evalCalculationJobService = evalCalculationJobService;
        this.migrationReportingCalculationJobManagement = migrationReportingCalculationJobManagement;
        this.evalCalculationJobManagement = evalCalculationJobManagement;
        this.reportingStateService = reportingStateService;
        this.provisioningStateDataService = provisioningStateDataService;
        this.entityFactory = entityFactory;
        this.maxAllowedRunningTime = maxAllowedRunningTime;
        this.businessOperationsExecutor = businessOperationsExecutor;
    }

    /**
     * The steps run in order and each needs the one before. Verification runs first so that
     * nothing is changed for a rejected request. The default config step guarantees
     * getReportRunConfig() is non-null before createReportingState writes to it. The job is
     * created only after the state is stored, and the future yields the stored state, not the job
     * result.
     */
    @Override
    public CompletableFuture<ReportingState> create(final ProvisioningConfig provisioningConfig,
        final CreateMigrationReport createMigrationReport) {
        String tenantId = provisioningConfig.getTenantId();

        // If verification throws, the later stages are skipped and the returned future completes
        // exceptionally with that MigrationReportException.
        return verifyPreReportCreationConditions(tenantId, createMigrationReport, provisioningConfig)
            // thenComposeAsync schedules each following step on the businessOperationsExecutor
            .thenComposeAsync(none -> setTenantDefaultReportConfigIfNotSet(tenantId, createMigrationReport),
                businessOperationsExecutor)
            .thenComposeAsync(
                none -> createReportingState(tenantId, createMigrationReport, provisioningConfig),
                businessOperationsExecutor)
            .thenComposeAsync(
                createdReportingState -> createMigrationCalculatorJob(
                    tenantId, provisioningConfig
                ).thenApply(ignored -> createdReportingState),
                businessOperationsExecutor);
    }

    /**
     * Completes exceptionally unless the migration status is REPORTING. The calculator job is
     * deleted by the config id. The IN_PROGRESS state is then looked up by the internal config id
     * and marked CANCELLED, which also resumes the evaluation calculator through update.
     */
    @Override
    public CompletableFuture<Void> cancel(final ProvisioningConfig provisioningConfig) {
        String tenantId = provisioningConfig.getTenantId();
        String targetSystemName = provisioningConfig.getName();
        String provisioningConfigId = String.valueOf(provisioningConfig.getId());

        return verifyMigrationStateIsReporting(tenantId, targetSystemName)
            .thenComposeAsync(
                ignored -> migrationReportingCalculationJobManagement.delete(
                    new CalculationJobKey(tenantId, provisioningConfigId)),
                businessOperationsExecutor)
            .thenComposeAsync(
                ignored -> setReportingStateToCancelled(tenantId, provisioningConfig),
                businessOperationsExecutor);
    }

    /**
     * The stored IN_PROGRESS run is reloaded, and only progress and diff summary are copied from
     * the argument. The argument's own status and other fields are ignored. The call fails if zero
     * or more than one run is IN_PROGRESS.
     */
    @Override
    public CompletableFuture<ReportingState> fail(ReportingState reportingState, ProvisioningConfig provisioningConfig) {
        return getCurrentReportingRun(provisioningConfig)
            .thenCompose(currentReportingState -> update(currentReportingState
                    .withReportingProgress(reportingState.getReportingProgress())
                    .withDiffSummary(reportingState.getDiffSummary())
                    .withReportingStatus(ReportingStatus.FAILED),
                provisioningConfig));
    }

    /**
     * Same reload-and-copy as fail, but sets COMPLETED. Because COMPLETED is terminal, update
     * resumes the evaluation calculator before saving.
     */
    @Override
    public CompletableFuture<ReportingState> complete(ReportingState reportingState, ProvisioningConfig provisioningConfig) {
        return getCurrentReportingRun(provisioningConfig)
            .thenCompose(currentReportingState -> update(currentReportingState
                    .withReportingProgress(reportingState.getReportingProgress())
                    .withDiffSummary(reportingState.getDiffSummary())
                    .withReportingStatus(ReportingStatus.COMPLETED),
                provisioningConfig));
    }

    /**
     * Yields Optional.empty() only when the evaluation calculator has not yet caught up, so the
     * caller can try again later. It completes exceptionally when no run, or several, are
     * IN_PROGRESS, or when the run is older than maxAllowedRunningTime. In the last case the run
     * has already been saved as FAILED.
     */
    @Override
    public CompletableFuture<Optional<ReportingState>> validateAndGetInProgressReport(ProvisioningConfig provisioningConfig) {
        return getCurrentReportingRun(provisioningConfig)
            .exceptionally(exception -> {
                // A MigrationReportException means none or several IN_PROGRESS runs and becomes a
                // validation failure. Any other cause is rethrown wrapped in CompletionException
                // so the future stays exceptional.
                Throwable throwable = ExceptionUtils.cleanseTop(exception);

                if (throwable instanceof MigrationReportException) {
                    throw ReportingRunValidationFailureException.forNoOrMultipleReportingRunInProgress();
                }

                throw new CompletionException(throwable);
            })
            .thenCompose(reportingState -> validateBeforeStartOfRun(reportingState, provisioningConfig)
                .thenComposeAsync(ignored -> {
                    // A null reportingProgress marks a run that has not yet been processed, so the
                    // one-time catch-up, clear and suspend steps run only then.
                    boolean firstIterationOfReportingRun = reportingState.getReportingProgress() == null;

                    if (!firstIterationOfReportingRun) {
                        log.debug("Skipping one time preprocessing tasks for reporting state id [{}],"
                                + " tenant [{}], config [{}] because this is not the first iteration of the reporting run",
                            reportingState.getId(), provisioningConfig.getTenantId(), provisioningConfig.getId());

                        return CompletableFuture.completedFuture(Optional.of(reportingState));
                    }

                    return isEvaluationCalculatorCaughtUp(reportingState, provisioningConfig)
                        .thenCompose(evaluationCalculatorCaughtUp -> {
                            // Boolean.TRUE.equals treats a null result like false here.
                            if (Boolean.TRUE.equals(evaluationCalculatorCaughtUp)) {
                                // Resource ids are cleared before the evaluation calculator is
                                // suspended. The run is returned only after both steps finish.
                                return clearResourceIdsInTargetFromProvisioningState(provisioningConfig)
                                    .thenCompose(none -> suspendEvaluationCalculator(provisioningConfig))
                                    .thenApply(none -> Optional.of(reportingState));
                            }

                            return CompletableFuture.completedFuture(Optional.empty());
                        });
                }, businessOperationsExecutor));
    }

    /**
     * Exactly one IN_PROGRESS state must exist for the tenant and internal config id. An empty
     * list and a list of two or more throw different MigrationReportException variants inside the
     * future.
     */
    private CompletableFuture<ReportingState> getCurrentReportingRun(ProvisioningConfig provisioningConfig) {
        return reportingStateService.getAllByReportingStatusesOrderedByLatestCreatedTime(
                provisioningConfig.getTenantId(), provisioningConfig.getInternalConfigId(), Set.of(ReportingStatus.IN_PROGRESS))
            .thenApply(reportingStates -> {
                if (reportingStates.isEmpty()) {
                    log.error("Found no reporting state entries in IN_PROGRESS state");
                    throw MigrationReportException.forNoReportInProgress();
                }

                if (reportingStates.size() > 1) {
                    log.error("Found {} reporting state entries in IN_PROGRESS state", reportingStates.size());
                    throw MigrationReportException.multipleReportsInProgress();
                }

                return reportingStates.get(0);
            });
    }

    /**
     * The created time is compared with current UTC time. Example: a run created at 10:00 with P1D
     * is over the limit only after 10:00 the next day, and exactly at that instant it is not,
     * since isBefore is strict.
     */
    private boolean isRunningMoreThanConfiguredTime(LocalDateTime createdTimeOfReportingRun) {
        return createdTimeOfReportingRun.plus(maxAllowedRunningTime).isBefore(LocalDateTime.now(Clock.systemUTC()));
    }

    /**
     * The false flag passed to create, and the job's behaviour, are defined by the reporting
     * calculation job service.
     */
    private CompletableFuture<Void> createMigrationCalculatorJob(String tenantId,
        ProvisioningConfig provisioningConfig) {
        final CalculationJobKey calculationJobKey = new CalculationJobKey(tenantId, String.valueOf(provisioningConfig.getId()));
        return migrationReportingCalculationJobService.create(calculationJobKey, false).thenAccept(none -> log.info(
            "Created migration reporting calculation job for "
                + "tenant {}, targetSystemName: {}", tenantId, provisioningConfig.getName()));
    }

    /**
     * When the request carries no run config, the tenant's migration reporting config for the
     * target system supplies the default ignored attributes. The request object is changed in
     * place, and createReportingState reads it later.
     */
    private CompletableFuture<Void> setTenantDefaultReportConfigIfNotSet(String tenantId,
        CreateMigrationReport createMigrationReport) {
        if (createMigrationReport.getReportRunConfig() != null) {
            log.debug("Using report run config from request");
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }

        return migrationReportingConfigurationService.getMigrationReportingConfig(tenantId,
            createMigrationReport.getTargetSystemName()).thenAccept(migrationDiffConfig -> {
            log.info("Using default report run config for tenant");
            // The map always gets exactly two entries, USER and GROUP, taken from the user and
            // group diff configs.
            final Map<MigrationReportingEntityType, Set<String>> attributesToIgnore = Maps.newHashMap();
            attributesToIgnore.put(MigrationReportingEntityType.USER,
                migrationDiffConfig.getUserDiffConfig().getDefaultAttributesToIgnore());
            attributesToIgnore.put(MigrationReportingEntityType.GROUP,
                migrationDiffConfig.getGroupDiffConfig().getDefaultAttributesToIgnore());
            createMigrationReport.withReportRunConfig(new ReportRunConfig()
                .withAttributesToIgnore(attributesToIgnore));
        });
    }

    private CompletableFuture<ReportingState> createReportingState(String tenantId,
        CreateMigrationReport createMigrationReport, ProvisioningConfig provisioningConfig) {
        // Stamps the current UTC time as the catch-up time on the request's run config.
        // isEvaluationCalculatorCaughtUp later passes this time to the evaluation job service.
        createMigrationReport.getReportRunConfig().withEvalCalcCatchUpTime(LocalDateTime.now(Clock.systemUTC()));
        final ReportingState reportingState =
            entityFactory.createReportingState().withTenantId(tenantId)
                .withConfigID(provisioningConfig.getInternalConfigId())
                .withReportRunConfig(createMigrationReport.getReportRunConfig())
                .withReportingStatus(ReportingStatus.IN_PROGRESS);

        return reportingStateService.createReportingState(reportingState);
    }

    /**
     * Rejects creation when the migration status is not REPORTING or a reporting calculator job
     * already exists for this config id. Either case completes the future exceptionally with
     * MigrationReportException.
     */
    private CompletableFuture<Void> verifyPreReportCreationConditions(String tenantId,
        CreateMigrationReport createMigrationReport, ProvisioningConfig provisioningConfig) {
        return verifyMigrationStateIsReporting(tenantId, createMigrationReport.getTargetSystemName())
            .thenComposeAsync(
                none -> migrationReportingCalculationJobService.get(new CalculationJobKey(tenantId,
                    String.valueOf(provisioningConfig.getId()))),
                businessOperationsExecutor)
            .thenAccept(reportingJobOpt -> {
                if (reportingJobOpt.isPresent()) {
                    log.warn("Cannot create reporting run because there is already one in progress for " +
                        "targetSystemName:{}", provisioningConfig.getName());
                    throw MigrationReportException.forReportInProgress();
                }
            });
    }

    /**
     * A missing migration state throws forMissingMigrationState, and any status other than
     * REPORTING throws forInvalidState with that status name.
     */
    private CompletableFuture<Void> verifyMigrationStateIsReporting(String tenantId,
        String targetSystemName) {
        return migrationStateService.getMigrationState(tenantId, targetSystemName)
            .thenAccept(migrationStateOpt -> {
                final MigrationStatus migrationStatus = migrationStateOpt
                    .map(MigrationState::getStatus)
                    .orElseThrow(MigrationReportException::forMissingMigrationState);
                // verify the state is reporting
                if (MigrationStatus.REPORTING != migrationStatus) {
                    log.warn("Migration state is expected to be in REPORTING phase but the current state " +
                        "is {}, targetSystemName: {}", migrationStatus, targetSystemName);
                    throw MigrationReportException.forInvalidState(migrationStatus.toString());
                }
            });
    }

    /**
     * Only the first entry of the IN_PROGRESS list is cancelled, even if there are several. An
     * empty list just logs and completes normally, so cancel still succeeds after its job is
     * deleted.
     */
    private CompletableFuture<Void> setReportingStateToCancelled(String tenantId, ProvisioningConfig provisioningConfig) {
        return reportingStateService.getAllByReportingStatusesOrderedByLatestCreatedTime(
                tenantId, provisioningConfig.getInternalConfigId(), Set.of(ReportingStatus.IN_PROGRESS))
            .thenComposeAsync(reportingStates ->
                reportingStates.stream()
                    .findFirst()
                    .map(reportingState -> update(
                        reportingState.withReportingStatus(ReportingStatus.CANCELLED), provisioningConfig
                    ).thenCompose(none -> CompletableFutures.COMPLETED_VOID_FUTURE))
                    .orElseGet(() -> {
                        log.info("No reporting run is in progress state for it to be marked as cancelled");

                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                ),
                businessOperationsExecutor);
    }

    /**
     * Only the terminal statuses FAILED, CANCELLED and COMPLETED resume the evaluation calculator.
     * IN_PROGRESS or any other status completes at once without calling it.
     */
    private CompletableFuture<Void> resumeEvaluationCalculatorForReportingStatus(
        final ReportingStatus reportingStatus, final String tenantId, final String configUuid) {

        if (!ReportingStatus.FAILED.equals(reportingStatus)
            && !ReportingStatus.CANCELLED.equals(reportingStatus)
            && !ReportingStatus.COMPLETED.equals(reportingStatus)
        ) {
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }

        return resumeEvaluationCalculator(tenantId, configUuid);
    }

    private CompletableFuture<Void> resumeEvaluationCalculator(String tenantId, String configUuid) {
        return evalCalculationJobManagement.resume(new CalculationJobKey(tenantId, configUuid))
            .thenAccept(none -> log.info("Resumed evaluation calculator tenant {} and config {}", tenantId, configUuid));
    }

    /**
     * An overdue run is first saved as FAILED, which also resumes the evaluation calculator. The
     * validation exception is thrown only after that, so the caller sees a failure and the stored
     * state already reflects it.
     */
    private CompletableFuture<Void> validateBeforeStartOfRun(final ReportingState reportingState,
                                                             final ProvisioningConfig provisioningConfig) {
        if (isRunningMoreThanConfiguredTime(reportingState.getCreatedTime())) {
            return fail(reportingState, provisioningConfig)
                .thenApply(updatedReportingState -> {
                    throw ReportingRunValidationFailureException.forLongRunningCalculator();
                });
        }

        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * Asks the evaluation job service whether it has caught up to the time stamped when the run
     * was created. Only an explicit FALSE gives false; a null result falls through and gives true.
     */
    private CompletableFuture<Boolean> isEvaluationCalculatorCaughtUp(final ReportingState reportingState,
                                                                      final ProvisioningConfig provisioningConfig
    ) {
        CalculationJobKey calculationJobKey =
            new CalculationJobKey(reportingState.getTenantId(), String.valueOf(provisioningConfig.getId()));

        return evalCalculationJobService.isCalculationCaughtUp(
            calculationJobKey, reportingState.getReportRunConfig().getEvalCalcCatchUpTime())
            .thenApplyAsync(isEvaluationCalculatorCaughtUp -> {
                if (Boolean.FALSE.equals(isEvaluationCalculatorCaughtUp)) {
                    log.info("Evaluation Calculator has not caught up yet,"
                            + " and hence cannot start reporting run for reporting state id [{}], tenant [{}], config [{}]",
                        reportingState.getId(), reportingState.getTenantId(), provisioningConfig.getId());

                    return false;
                }

                return true;
            }, businessOperationsExecutor);
    }

    /**
     * Resets the target resource ids stored in provisioning state for the tenant and internal
     * config id. This is done once per run, before the evaluation calculator is suspended.
     */
    private CompletableFuture<Void> clearResourceIdsInTargetFromProvisioningState(final ProvisioningConfig provisioningConfig) {
        String tenantId = provisioningConfig.getTenantId();
        Integer provisioningConfigId = provisioningConfig.getInternalConfigId();

        return provisioningStateDataService.resetResourceIdInTargetPaginated(tenantId, provisioningConfigId)
            .thenAccept(none -> log.info("Cleared resource ids in provisioning state for tenant [{}], config [{}]", tenantId, provisioningConfigId));
    }

    /**
     * The suspension expires at current UTC time plus maxAllowedRunningTime. Example: suspended at
     * 12:00 with P1D, it lapses at 12:00 the next day, matching the age at which
     * validateBeforeStartOfRun fails the run.
     */
    private CompletableFuture<Void> suspendEvaluationCalculator(final ProvisioningConfig provisioningConfig) {
        return CompletableFuture.supplyAsync(() -> LocalDateTime.now(Clock.systemUTC()).plus(maxAllowedRunningTime), businessOperationsExecutor)
            .thenComposeAsync(
                suspensionExpiration -> evalCalculationJobManagement.suspend(new CalculationJobKey(provisioningConfig.getTenantId(), String.valueOf(provisioningConfig.getId())),
                    new CalculationJobSuspension(EVALUATION_CALCULATOR_JOB_SUSPENSION, suspensionExpiration),
                    WAIT_FOR_CALCULATOR_SUSPENSION
                ).thenAccept(
                    ignored -> log.info("Suspended evaluation calculator job for tenant id {}, config id {} until {}",
                        provisioningConfig.getTenantId(), provisioningConfig.getId(), suspensionExpiration)),
                businessOperationsExecutor);
    }

    /**
     * The evaluation calculator is resumed before the state is saved when the new status is
     * terminal. If the resume fails, the save is skipped and the future completes exceptionally.
     * The logged status is the one requested, and the returned state is the one the service gives
     * back.
     */
    private CompletableFuture<ReportingState> update(final ReportingState reportingState, final ProvisioningConfig provisioningConfig) {
        return resumeEvaluationCalculatorForReportingStatus(reportingState.getReportingStatus(),
            provisioningConfig.getTenantId(), String.valueOf(provisioningConfig.getId()))
            .thenCompose(ignored -> reportingStateService.updateReportingState(reportingState))
            .thenApply(
                updatedReportingState -> {
                    log.info("Updated reporting state with id {} to {} for tenant {}, targetSystemName: {}",
                        reportingState.getId(),
                        reportingState.getReportingStatus(),
                        reportingState.getTenantId(),
                        provisioningConfig.getName());
                    return updatedReportingState;
                });
    }
}
