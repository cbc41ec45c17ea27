/*
 * Runs follow-up work after the migration status has changed. Moving into PROVISIONING or
 * PREPARE_AUTHN_SWITCH makes sure a calculation job exists for the target system's provisioning
 * config, each through its own qualified CalculationJobService. The other listed statuses finish
 * at once. A job that already exists is left alone, so repeating a transition does not create a
 * second job.
 */
package com.vmware.vidm.usergroup.service.migration;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationStateTransitionException;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStatus;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigService;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MigrationStateTransitionPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(MigrationStateTransitionPostProcessor.class);

    /**
     * Passed as the second argument of create for every job this class creates.
     */
    private static final boolean SHOULD_NOT_SUSPEND = false;

    private final ProvisioningConfigService provisioningConfigService;
    /**
     * The two services are chosen by qualifier. process picks one by the target status, and both
     * go through createCalculatorJobIfNotPresent.
     */
    private final CalculationJobService publishingCalculationJobService;
    private final CalculationJobService prepareAuthNSwitchCalculationJobService;

    @Autowired
    public MigrationStateTransitionPostProcessor(
            final ProvisioningConfigService provisioningConfigService,
            @Qualifier("calculationJobService@prov-publish")
            final CalculationJobService publishingCalculationJobService,
            @Qualifier("calculationJobService@migration-prepare-authn-switch")
            final CalculationJobService prepareAuthNSwitchCalculationJobService
    ) {
        this.provisioningConfigService = provisioningConfigService;
        this.publishingCalculationJobService = publishingCalculationJobService;
        this.prepareAuthNSwitchCalculationJobService = prepareAuthNSwitchCalculationJobService;
    }

    public CompletableFuture<Void> process(final String tenantId, final String targetSystemName,
                                           final MigrationStatus toMigrationStatus) {
        log.info("Starting processing to transition into {}", toMigrationStatus);
        // NONE and any status not listed reach the default branch, which throws directly instead
        // of returning a failed future. When called from MigrationStateService.transition inside
        // thenCompose, the throw still shows up as a failed future.
        switch (toMigrationStatus) {
            case PROVISIONING:
                return processForProvisioningMigrationState(tenantId, targetSystemName);
            case PREPARE_AUTHN_SWITCH:
                return processForPrepareAuthNSwitchMigrationState(tenantId, targetSystemName);
            case INIT:
            case REPORTING:
            case AUTHENTICATION_SWITCHED:
            case MIGRATION_COMPLETE:
                // All four no-work statuses return the same shared completed future instead of a
                // new one.
                return CompletableFutures.COMPLETED_VOID_FUTURE;
            default:
                throw MigrationStateTransitionException.forInvalidStateTransitionException();
        }
    }

    private CompletableFuture<Void> processForProvisioningMigrationState(final String tenantId,
                                                                         final String targetSystemName) {
        return createCalculatorJobIfNotPresent(tenantId, targetSystemName,
                publishingCalculationJobService)
                .thenAccept(calculationJob -> log.info(
                        "Completed processing to transition to Provisioning migration state"));
    }

    private CompletableFuture<Void> processForPrepareAuthNSwitchMigrationState(
            final String tenantId, final String targetSystemName) {

        return createCalculatorJobIfNotPresent(tenantId, targetSystemName,
                prepareAuthNSwitchCalculationJobService)
                .thenAccept(calculationJob -> log.info("Completed processing to transition to "
                        + "PREPARE_AUTHN_SWITCH migration state"));
    }

    private CompletableFuture<Void> createCalculatorJobIfNotPresent(
            final String tenantId,
            final String targetSystemName,
            final CalculationJobService calculationJobService) {

        // A missing provisioning config fails the chain here, before any job lookup or creation.
        return provisioningConfigService.getByName(tenantId, targetSystemName)
                .thenApply(optionalProvisioningConfig ->
                        optionalProvisioningConfig
                                .orElseThrow(MigrationStateTransitionException::forMissingProvisioningConfig))
                .thenCompose(provisioningConfig -> {
                    // The job key is the config's own tenant ID plus its numeric ID as a string.
                    // For example, config ID 42 gives the key (tenantId, "42"), so there is one
                    // job per config in each service.
                    CalculationJobKey calculationJobKey = new CalculationJobKey(
                            provisioningConfig.getTenantId(), String.valueOf(provisioningConfig.getId()));

                    // If a job is found, nothing is done. Otherwise create is called and its job
                    // result is dropped after logging, so both branches complete as Void.
                    return calculationJobService.get(calculationJobKey)
                            .thenCompose(
                                    optCalculationJob -> optCalculationJob
                                            .map(calculationJob -> CompletableFutures.COMPLETED_VOID_FUTURE)
                                            .orElseGet(() ->
                                                    calculationJobService.create(calculationJobKey,
                                                                    SHOULD_NOT_SUSPEND)
                                                            .thenAccept(calculationJob -> log.info(
                                                                    "Created calculator job during migration state transition"))));

                });
    }
}
