/*
 * Ties each provisioning config to background calculator jobs, each looked up by a key made of the
 * tenant id and the config id. Create first checks whether a migration state exists for the tenant
 * and config name, saves the config through ProvisioningConfigService, makes sure an evaluation
 * job exists, and also makes a publishing job when there is no migration state. Update saves
 * first, then resumes or suspends jobs based on the saved config's disabled flag. Delete removes
 * the config, then suspends the evaluation, publishing, migration-reporting and
 * migration-prepare-authn-switch jobs one after another. Later stages run on the shared executor
 * and only start once the previous stage succeeds.
 */
package com.vmware.vidm.usergroup.service.provisioning;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobSuspension;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.calculators.runtime.CalculatorJobManagement;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.service.migration.MigrationStateService;

import jakarta.validation.Valid;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ProvisioningConfigManagement {

    private static final Logger log = LoggerFactory.getLogger(ProvisioningConfigManagement.class);

    /**
     * Executor for every thenComposeAsync stage here, so job lookups and changes do not run on the
     * thread that finished the previous future.
     */
    private final ContextPassingExecutor executor;
    /**
     * Each job type has a pair of beans: its CalculationJobService finds or creates the job by
     * key, and its CalculatorJobManagement suspends or resumes it.
     */
    private CalculatorJobManagement evaluationCalculatorJobManagement;
    private CalculatorJobManagement publishingCalculatorJobManagement;
    private CalculationJobService publishingCalculationJobService;
    private CalculationJobService evaluationCalculationJobService;
    private CalculationJobService migrationReportingCalculationJobService;
    private CalculatorJobManagement migrationReportingCalculatorJobManagement;
    private CalculationJobService migrationPrepareAuthNSwitchCalculationJobService;
    private CalculatorJobManagement migrationPrepareAuthNSwitchCalculatorJobManagement;

    private ProvisioningConfigService provisioningConfigService;
    private MigrationStateService migrationStateService;

    @Autowired
    ProvisioningConfigManagement(
            @Qualifier("calculatorJobManagement@prov-eval") final CalculatorJobManagement evaluationCalculatorJobManagement,
            @Qualifier("calculatorJobManagement@prov-publish") final CalculatorJobManagement publishingCalculatorJobManagement,
            @Qualifier("calculationJobService@prov-eval") final CalculationJobService evaluationCalculationJobService,
            @Qualifier("calculationJobService@prov-publish") final CalculationJobService publishingCalculationJobService,
            @Qualifier("calculatorJobManagement@migration-reporting") final CalculatorJobManagement migrationReportingCalculatorJobManagement,
            @Qualifier("calculationJobService@migration-reporting") final CalculationJobService migrationReportingCalculationJobService,
            @Qualifier("calculatorJobManagement@migration-prepare-authn-switch") final CalculatorJobManagement migrationPrepareAuthNSwitchCalculatorJobManagement,
            @Qualifier("calculationJobService@migration-prepare-authn-switch") final CalculationJobService migrationPrepareAuthNSwitchCalculationJobService,
            final ProvisioningConfigService provisioningConfigService,
            final MigrationStateService migrationStateService,
            @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor executor) {
        this.evaluationCalculatorJobManagement = evaluationCalculatorJobManagement;
        this.publishingCalculatorJobManagement = publishingCalculatorJobManagement;
        this.publishingCalculationJobService = publishingCalculationJobService;
        this.provisioningConfigService = provisioningConfigService;
        this.evaluationCalculationJobService = evaluationCalculationJobService;
        this.migrationReportingCalculationJobService = migrationReportingCalculationJobService;
        this.migrationReportingCalculatorJobManagement = migrationReportingCalculatorJobManagement;
        this.migrationPrepareAuthNSwitchCalculationJobService = migrationPrepareAuthNSwitchCalculationJobService;
        this.migrationPrepareAuthNSwitchCalculatorJobManagement = migrationPrepareAuthNSwitchCalculatorJobManagement;
        this.migrationStateService = migrationStateService;
        this.executor = executor;
    }

    /**
     * Only the presence of a migration state matters here, not its status. The same boolean picks
     * the adapter defaults inside ProvisioningConfigService.create and decides whether a
     * publishing job is made. For example, with a migration state present, the config is saved and
     * an evaluation job is ensured, but no publishing job is created.
     */
    public CompletableFuture<ProvisioningConfig> create(ProvisioningConfig config) {
        return this.migrationStateService.getMigrationState(config.getTenantId(), config.getName())
                .thenApply(Optional::isPresent)
                .thenCompose(isMigrationStatePresent -> {
                    return this.provisioningConfigService.create(config, isMigrationStatePresent)
                            .thenComposeAsync(this::createEvaluationCalculatorJob, this.executor)
                            .thenComposeAsync(createdProvisioningConfig -> createPublishingCalculatorJob(createdProvisioningConfig, isMigrationStatePresent), this.executor);
                });
    }

    /**
     * A disabled config leaves the evaluation job as it is and suspends the publishing job. An
     * enabled config resumes both, and the publishing resume also goes through a migration-state
     * check. Both decisions read the config returned by the save, not the incoming one.
     */
    public CompletableFuture<ProvisioningConfig> update(@Valid final ProvisioningConfig config) {
        return this.provisioningConfigService.update(config)
                .thenComposeAsync(updatedConfig -> updatedConfig.isDisabled() ? CompletableFuture.completedFuture(updatedConfig) : resumeEvaluationCalculatorJob(updatedConfig), this.executor)
                .thenComposeAsync(updatedConfig -> updatedConfig.isDisabled() ? suspendPublishingCalculatorJob(updatedConfig) : resumePublishingCalculatorJob(updatedConfig), this.executor);
    }

    /**
     * The config is deleted before any job is touched. If that delete fails, for example because
     * the id is not found, no job is suspended and the returned future fails.
     */
    public CompletableFuture<Void> delete(final String tenantId, final UUID configId) {
        return this.provisioningConfigService.delete(tenantId, configId)
                .thenComposeAsync(config -> suspendCalculatorJobsAfterConfigDelete(tenantId, configId), this.executor)
                .thenAccept(none -> log.debug("provisioning config with Id {} successfully deleted", configId));
    }

    /**
     * The four suspensions run in sequence, each waiting for the one before. A job with no entry
     * for the key is skipped, but a failed suspension stops the rest and fails the returned
     * future.
     */
    public CompletableFuture<Void> suspendCalculatorJobsAfterConfigDelete(String tenantId, UUID configId) {
        return suspendEvaluationCalculatorJobForDelete(tenantId, configId)
                .thenComposeAsync(ignore -> suspendPublishingCalculatorJobForDelete(tenantId, configId), this.executor)
                .thenComposeAsync(ignore -> suspendMigrationCalculatorJobForDelete(tenantId, configId), this.executor)
                .thenComposeAsync(ignore -> suspendMigrationPrepareAuthNSwitchCalculatorJobForDelete(tenantId, configId), this.executor);
    }

    private CompletableFuture<Void> suspendPublishingCalculatorJobForDelete(String tenantId, UUID configId) {
        return suspendCalculatorJob(tenantId, configId, this.publishingCalculationJobService, this.publishingCalculatorJobManagement);
    }

    private CompletableFuture<Void> suspendEvaluationCalculatorJobForDelete(String tenantId, UUID configId) {
        return suspendCalculatorJob(tenantId, configId, this.evaluationCalculationJobService, this.evaluationCalculatorJobManagement);
    }

    private CompletableFuture<Void> suspendMigrationCalculatorJobForDelete(String tenantId, UUID configId) {
        return suspendCalculatorJob(tenantId, configId, this.migrationReportingCalculationJobService, this.migrationReportingCalculatorJobManagement);
    }

    private CompletableFuture<Void> suspendMigrationPrepareAuthNSwitchCalculatorJobForDelete(String tenantId,
            UUID configId) {
        return suspendCalculatorJob(tenantId, configId, this.migrationPrepareAuthNSwitchCalculationJobService,
                this.migrationPrepareAuthNSwitchCalculatorJobManagement);
    }

    /**
     * The evaluation job is always created active, even for a disabled config. Only the publishing
     * job starts suspended.
     */
    private CompletableFuture<ProvisioningConfig> createEvaluationCalculatorJob(ProvisioningConfig config) {
        return createCalculatorJob(config, this.evaluationCalculationJobService, false);
    }

    /**
     * When a migration state exists, no publishing job is created. Otherwise the job is created
     * suspended exactly when the config is disabled.
     */
    private CompletableFuture<ProvisioningConfig> createPublishingCalculatorJob(final ProvisioningConfig config,
            final boolean isMigrationStatePresent) {
        return isMigrationStatePresent ? CompletableFuture.completedFuture(config)
                : createCalculatorJob(config, this.publishingCalculationJobService, config.isDisabled());
    }

    /**
     * Does nothing if a job already exists under the key: the config is returned and that job's
     * suspension is left unchanged. Only a missing job is created, with the given suspend flag.
     * Either way the caller gets the same config object back, so the chain can continue.
     */
    private CompletableFuture<ProvisioningConfig> createCalculatorJob(
            ProvisioningConfig config,
            CalculationJobService calculationJobService,
            boolean shouldSuspend) {
        CalculationJobKey calculationJobKey = new CalculationJobKey(config.getTenantId(), config.getId().toString());
        return calculationJobService.get(calculationJobKey)
                .thenComposeAsync(optionalCalculationJob ->
                        optionalCalculationJob.map(
                                calculationJob -> CompletableFuture.completedFuture(config))
                                .orElseGet(() -> calculationJobService.create(calculationJobKey, shouldSuspend).thenApply(none -> config)), this.executor);
    }

    private CompletableFuture<ProvisioningConfig> resumeEvaluationCalculatorJob(ProvisioningConfig config) {
        return resumeCalculatorJob(config, this.evaluationCalculationJobService, this.evaluationCalculatorJobManagement);
    }

    private CompletableFuture<ProvisioningConfig> suspendPublishingCalculatorJob(ProvisioningConfig config) {
        return suspendCalculatorJobWrapper(config, this.publishingCalculationJobService, this.publishingCalculatorJobManagement);
    }

    /**
     * Turns the Void result of suspendCalculatorJob into the config, so the suspend branch fits
     * the update chain, which returns ProvisioningConfig.
     */
    private CompletableFuture<ProvisioningConfig> suspendCalculatorJobWrapper(
            ProvisioningConfig config,
            CalculationJobService calculationJobService,
            CalculatorJobManagement calculatorJobManagement) {
        CalculationJobKey calculationJobKey = new CalculationJobKey(config.getTenantId(), config.getId().toString());
        log.debug("Calling suspension for calculator job with key {}", calculationJobKey);
        return suspendCalculatorJob(config.getTenantId(), config.getId(), calculationJobService, calculatorJobManagement)
                .thenApply(none -> config);
    }

    /**
     * A missing job gives an already-completed void future instead of an error. The suspension
     * reason text is the same whether this is called from update or from delete.
     */
    private CompletableFuture<Void> suspendCalculatorJob(String tenantId, UUID configId, CalculationJobService calculationJobService, CalculatorJobManagement calculatorJobManagement) {
        CalculationJobKey calculationJobKey = new CalculationJobKey(tenantId, configId.toString());
        log.debug("Calling suspension for calculator job with key {}", calculationJobKey);
        return calculationJobService.get(calculationJobKey)
                .thenComposeAsync(optionalCalculationJob ->
                    optionalCalculationJob.map(calculationJob -> {
                        return calculatorJobManagement.suspend(calculationJobKey, new CalculationJobSuspension("provisioning config disabled", null));
                    }).orElse(CompletableFutures.COMPLETED_VOID_FUTURE), this.executor);
    }

    /**
     * The job stays as it is only when a migration state exists and its status does not allow
     * provisioning. With no migration state, or a status that allows provisioning, the publishing
     * job is resumed.
     */
    private CompletableFuture<ProvisioningConfig> resumePublishingCalculatorJob(ProvisioningConfig config) {
        return this.migrationStateService.getMigrationState(config.getTenantId(), config.getName())
            .thenCompose(optionalMigrationState -> optionalMigrationState
                    .filter(migrationState -> !this.migrationStateService.doesMigrationStateAllowProvisioning(migrationState.getStatus()))
                    .map(migrationState -> CompletableFuture.completedFuture(config))
                    .orElseGet(() -> resumeCalculatorJob(config, this.publishingCalculationJobService, this.publishingCalculatorJobManagement)));
    }

    /**
     * Resuming never creates a job: if none exists under the key, the config is returned and
     * nothing else happens.
     */
    private CompletableFuture<ProvisioningConfig> resumeCalculatorJob(
            ProvisioningConfig config,
            CalculationJobService calculationJobService,
            CalculatorJobManagement calculatorJobManagement) {
        CalculationJobKey calculationJobKey = new CalculationJobKey(config.getTenantId(), config.getId().toString());
        log.debug("Calling resume for calculator job with key {}", calculationJobKey);
        return calculationJobService.get(calculationJobKey)
                .thenComposeAsync(optionalCalculationJob ->
                    optionalCalculationJob.map(calculationJob -> {
                        return calculatorJobManagement.resume(calculationJobKey)
                                .thenApply(none -> config);
                    }).orElse(CompletableFuture.completedFuture(config)), this.executor);
    }

}
