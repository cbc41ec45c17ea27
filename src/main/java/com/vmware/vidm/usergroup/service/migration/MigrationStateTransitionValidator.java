/*
 * Gates changes to a tenant's migration status by checking them against a fixed table of allowed
 * moves and then running asynchronous checks for the target status. The public entry point looks
 * up the move in the table, then dispatches on the target status to one private check. Each check
 * reads the provisioning configuration, directories, users and groups, migration reports or the
 * publishing calculation job, and fails its future with a migration exception when a precondition
 * is not met. No mutable state is kept, so concurrent calls do not interfere.
 */
package com.vmware.vidm.usergroup.service.migration;

import com.vmware.vidm.calculators.CalculationJob;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.calculators.runtime.CalculatorConfigurationService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.MigrationReportingUserAttributeFilter;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationStateTransitionException;
import com.vmware.vidm.usergroup.model.exceptions.migration.UnexpectedMigrationException;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.tenantlifecycle.TenantDeletionException;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;
import com.vmware.vidm.usergroup.model.migration.reporting.state.MigrationReportingSummary;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStatus;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.TenantService;
import com.vmware.vidm.usergroup.service.migration.reporting.MigrationReportService;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigService;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.glassfish.jersey.internal.guava.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Stateless Spring component; every check completes normally when the move is allowed and
 * otherwise throws or completes exceptionally, so callers must handle both paths.
 */
@ParametersAreNonnullByDefault
@Component
public class MigrationStateTransitionValidator {

    private static final Logger log = LoggerFactory.getLogger(MigrationStateTransitionValidator.class);

    /**
     * Each status except MIGRATION_COMPLETE lists itself, so repeating a step passes the table and
     * is left to the per-status checks. PREPARE_AUTHN_SWITCH may go back to REPORTING and
     * AUTHENTICATION_SWITCHED back to PREPARE_AUTHN_SWITCH. MIGRATION_COMPLETE maps to an empty
     * set, so no move leaves it.
     */
    private static final Map<MigrationStatus, Set<MigrationStatus>> validStateTransitions = Map.of(
        MigrationStatus.NONE, Set.of(MigrationStatus.NONE, MigrationStatus.INIT),
        MigrationStatus.INIT, Set.of(MigrationStatus.INIT, MigrationStatus.REPORTING),
        MigrationStatus.REPORTING, Set.of(MigrationStatus.REPORTING, MigrationStatus.PREPARE_AUTHN_SWITCH),
        MigrationStatus.PREPARE_AUTHN_SWITCH, Set.of(MigrationStatus.PREPARE_AUTHN_SWITCH, MigrationStatus.REPORTING, MigrationStatus.AUTHENTICATION_SWITCHED),
        MigrationStatus.AUTHENTICATION_SWITCHED, Set.of(MigrationStatus.AUTHENTICATION_SWITCHED, MigrationStatus.PREPARE_AUTHN_SWITCH, MigrationStatus.PROVISIONING),
        MigrationStatus.PROVISIONING, Set.of(MigrationStatus.PROVISIONING, MigrationStatus.MIGRATION_COMPLETE),
        MigrationStatus.MIGRATION_COMPLETE, Sets.newHashSet()
    );

    /**
     * Passed as the flag argument of DirectoryService.getAll when collecting directories for the
     * entity check.
     */
    public static final boolean EXCLUDE_DIRECTORY_MARKED_DELETION = false;

    private final TenantService tenantService;
    private final UserDataService userDataService;
    private final GroupDataService groupDataService;
    private final DirectoryService directoryService;
    private final CalculationJobService calculationJobService;
    private final MigrationReportService migrationReportService;
    private final ProvisioningConfigService provisioningConfigService;
    private final CalculatorConfigurationService provisioningCalculatorConfigurationService;

    /**
     * The report service is injected lazily, so its proxy resolves the real bean on first use; the
     * qualified job and calculator configuration services are the prov-publish beans.
     */
    public MigrationStateTransitionValidator(
        final ProvisioningConfigService provisioningConfigService,
        final TenantService tenantService,
        final UserDataService userDataService,
        final GroupDataService groupDataService,
        final DirectoryService directoryService,
        @Lazy final MigrationReportService migrationReportService,
        @Qualifier("calculationJobService@prov-publish")
        final CalculationJobService calculationJobService,
        @Qualifier("calculatorConfigurationService@prov-publish")
        final CalculatorConfigurationService provisioningCalculatorConfigurationService) {
        this.provisioningConfigService = provisioningConfigService;
        this.tenantService = tenantService;
        this.userDataService = userDataService;
        this.groupDataService = groupDataService;
        this.directoryService = directoryService;
        this.calculationJobService = calculationJobService;
        this.migrationReportService = migrationReportService;
        this.provisioningCalculatorConfigurationService = provisioningCalculatorConfigurationService;
    }

    public CompletableFuture<Void> validateTransition(final String tenantId,
                                                      final MigrationState currentMigrationState,
                                                      final MigrationStatus toStatus
    ) {
        final MigrationStatus fromStatus = currentMigrationState.getStatus();
        // A move missing from the table throws synchronously instead of returning a failed future,
        // so callers see it before any asynchronous work starts.
        if (!isValidStateTransition(fromStatus, toStatus)) {
            throw MigrationStateTransitionException.forInvalidStateTransitionException();
        }

        return validateStateRequirement(tenantId, currentMigrationState, toStatus);
    }

    private boolean isValidStateTransition(final MigrationStatus fromStatus, final MigrationStatus toStatus) {
        return validStateTransitions.get(fromStatus).contains(toStatus);
    }

    private CompletableFuture<Void> validateStateRequirement(
        final String tenantId,
        final MigrationState currentMigrationState,
        final MigrationStatus toStatus
    ) {
        final String targetSystemName = currentMigrationState.getTargetSystemName();
        // Self-moves matter to INIT and PROVISIONING, which accept state that a first entry into
        // them would reject.
        final boolean transitionToSameMigrationState = currentMigrationState.getStatus() == toStatus;

        switch (toStatus) {
            case INIT:
                return validateTransitionToInit(
                    tenantId, targetSystemName, transitionToSameMigrationState
                );
            case REPORTING:
                return validateTransitionToReporting(tenantId, targetSystemName);
            case PREPARE_AUTHN_SWITCH:
                return validateTransitionToPrepareAuthNSwitch(tenantId, targetSystemName);
            case AUTHENTICATION_SWITCHED:
                // No further check is needed for this move; the future is already complete.
                return validateTransitionToAuthenticationSwitched();
            case PROVISIONING:
                return validateTransitionToProvisioning(
                    tenantId, targetSystemName, transitionToSameMigrationState
                );
            case MIGRATION_COMPLETE:
                // The state's last-modified date is passed as the time provisioning started; it
                // may be null, which the check reports as a failed future.
                return validateTransitionToMigrationComplete(
                    tenantId,
                    currentMigrationState.getTargetSystemName(),
                    currentMigrationState.getLastModifiedDate()
                );
            // Reached for NONE: NONE to NONE passes the table but is still rejected here.
            default:
                throw MigrationStateTransitionException.forInvalidStateTransitionException();
        }
    }

    /**
     * The tenant must not be in deletion; then an existing provisioning configuration with the
     * target name rejects a first entry from NONE, while INIT to INIT accepts it.
     */
    private CompletableFuture<Void> validateTransitionToInit(
        final String tenantId,
        final String targetSystemName,
        final boolean transitionToSameState
    ) {
        return tenantService.getTenantStatus(tenantId)
            .thenCompose(tenantInfo -> {
                // Throwing inside the stage fails the returned future, and the configuration
                // lookup never runs.
                if (tenantInfo.getDeletionInProgress()) {
                    throw TenantDeletionException.withDeletionInProgress();
                }
                return provisioningConfigService.getByName(tenantId, targetSystemName);
            })
            .thenAccept(provisioningConfigOpt -> {
                if (provisioningConfigOpt.isPresent() && !transitionToSameState) {
                    throw MigrationStateTransitionException.forFoundProvisioningConfig();
                }
            });
    }

    /**
     * Requires the named provisioning configuration first, then provisioned users and groups; the
     * entity check runs only when the configuration exists, because a throw in thenAccept skips
     * the following stage.
     */
    private CompletableFuture<Void> validateTransitionToReporting(
        final String tenantId,
        final String targetSystemName
    ) {
        return provisioningConfigService.getByName(tenantId, targetSystemName)
            .thenAccept(provisioningConfigOpt -> {
                if (provisioningConfigOpt.isEmpty()) {
                    throw MigrationStateTransitionException.forMissingProvisioningConfig();
                }
            })
            .thenCompose(ignored -> validateEntitiesPresent(tenantId));
    }

    /**
     * Fails with a missing-entities error unless the tenant has both groups and users in
     * directories of type PROVISIONED.
     */
    private CompletableFuture<Void> validateEntitiesPresent(final String tenantId) {
        return directoryService.getAll(tenantId, EXCLUDE_DIRECTORY_MARKED_DELETION)
            .thenCompose(directories -> {
                // Only the internal ids of PROVISIONED directories are passed on; other directory
                // types never count towards the entity check.
                List<Integer> provisionedDirectories = directories.stream()
                    .filter(directory -> DirectoryType.PROVISIONED.equals(directory.getType()))
                    .map(Directory::getInternalId)
                    .toList();
                // The user query is started before thenCombine, so both lookups run concurrently
                // and the result is true only when both return true.
                return groupDataService.hasGroups(
                    tenantId, provisionedDirectories
                ).thenCombine(
                    userDataService.hasUsers(tenantId, provisionedDirectories),
                    (hasUsers, hasGroups) -> hasUsers && hasGroups
                );
            })
            .thenAccept(hasEntities -> {
                if (Boolean.FALSE.equals(hasEntities)) {
                    throw MigrationStateTransitionException.forMissingEntities();
                }
            });
    }

    /**
     * Fetches reports of every reporting status for all users and treats the first entry as the
     * latest report.
     */
    private CompletableFuture<Void> validateTransitionToPrepareAuthNSwitch(
        final String tenantId,
        final String targetSystemName
    ) {
        return migrationReportService.getReportingStates(
            tenantId,
            targetSystemName,
            Set.of(ReportingStatus.values()),
            MigrationReportingUserAttributeFilter.ALL
        ).thenAccept(reports -> {
            // With no report at all, the move fails with a missing-report error before the list is
            // indexed.
            if (reports.isEmpty()) {
                throw MigrationStateTransitionException.forMissingReport();
            }
            // Checks run in order: the latest report must be COMPLETED, then not expired, then
            // allow migration; the first failing check decides the error.
            final MigrationReportingSummary latestReport = reports.get(0);
            // valueOf converts the report's stored status text back to the enum for the
            // comparison.
            if (ReportingStatus.valueOf(latestReport.getStatus()) != ReportingStatus.COMPLETED) {
                log.warn("The latest report is not in completed state, cannot transition to authentication switched");
                throw MigrationStateTransitionException.forBadMigrationReport();
            }
            if (latestReport.isReportExpired()) {
                throw MigrationStateTransitionException.forExpiredReport();
            }
            if (!latestReport.isMigrationAllowed()) {
                throw MigrationStateTransitionException.forBadMigrationReport();
            }
        }).exceptionally(ex -> {
            // The top-level wrapper from the async chain is stripped so the real cause can be
            // tested.
            final Throwable cause = ExceptionUtils.cleanseTop(ex);
            // A missing provisioning configuration surfaces from the report lookup and is mapped
            // to the same missing-config error the other checks use.
            if (cause instanceof ProvisioningConfigNotFoundException) {
                throw MigrationStateTransitionException.forMissingProvisioningConfig();
            } else {
                // Any other failure, including the checks' own migration exceptions, is rethrown
                // as received.
                throw (RuntimeException) ex;
            }
        });
    }

    private CompletableFuture<Void> validateTransitionToAuthenticationSwitched() {
        // No requirements to check for this transition
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * The provisioning configuration must exist; its id, as a string, keys the publishing
     * calculation job. A job that already exists rejects a first entry into PROVISIONING but is
     * accepted when the state is re-entered.
     */
    private CompletableFuture<Void> validateTransitionToProvisioning(
        final String tenantId,
        final String targetSystemName,
        final boolean transitionToSameMigrationState
    ) {
        return provisioningConfigService.getByName(tenantId, targetSystemName)
            .thenApply(provisioningConfigOpt -> provisioningConfigOpt
                .map(Identifiable::getId)
                .orElseThrow(MigrationStateTransitionException::forMissingProvisioningConfig)
            ).thenCompose(configId -> calculationJobService.get(new CalculationJobKey(tenantId, configId.toString())))
            .thenCompose(optionalCalculationJob -> {
                if (optionalCalculationJob.isPresent() && !transitionToSameMigrationState) {
                    throw UnexpectedMigrationException.forFoundPublishingCalculator();
                } else {
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                }
            });
    }

    /**
     * Migration completes only when the publishing calculator has processed changes up to the
     * provisioning start time less the configured drift. Example: provisioning started at 10:00
     * and drift is five minutes, so the catch-up time is 09:55; a last processed time of 09:54
     * fails, while 09:55 or later passes because isBefore is strict.
     */
    private CompletableFuture<Void> validateTransitionToMigrationComplete(
        final String tenantId,
        final String targetSystemName,
        @Nullable final LocalDateTime provisioningStateTransitionedTime
    ) {
        // Without a start time no catch-up point can be computed, so the future fails at once and
        // no lookup is made.
        if (provisioningStateTransitionedTime == null) {
            log.error("The time at which the migration transition to provisioning is missing " +
                "and hence transition to migration complete can never happen");
            return CompletableFuture.failedFuture(UnexpectedMigrationException.forBadCalculatorTime());
        }
        return provisioningConfigService.getByName(tenantId, targetSystemName)
            .thenApply(provisioningConfig -> {
                if (provisioningConfig.isEmpty()) {
                    throw MigrationStateTransitionException.forMissingProvisioningConfig();
                }
                return provisioningConfig.get().getId();
            }).thenCompose(configId -> getPublishingCalculatorJob(tenantId, configId.toString()))
            .thenCompose(calculationJob -> getPublishingCalculatorCatchUptime(provisioningStateTransitionedTime)
                .thenApply(calculatorCatchUpTime -> {
                    final Optional<LocalDateTime> lastProcessedTimeOpt = calculationJob.getLastProcessedTime();
                    // A job that has never recorded a processed time counts as behind and fails
                    // the move.
                    if (lastProcessedTimeOpt.isEmpty()
                        || lastProcessedTimeOpt.get().isBefore(calculatorCatchUpTime)) {
                        throw MigrationStateTransitionException.forIncompletePublish();
                    }
                    // Returning null completes the future as Void.
                    return null;
                })
            );
    }

    /**
     * Resolves the publishing job for the tenant and configuration id, logging the id and failing
     * with a missing-calculator error when no job is found.
     */
    private CompletableFuture<CalculationJob> getPublishingCalculatorJob(
        final String tenantId,
        final String configId
    ) {
        return calculationJobService.get(new CalculationJobKey(tenantId, configId))
            .thenApply(calculationJob -> calculationJob.orElseThrow(() -> {
                    log.error(
                        "No publishing calculation job found for configId [{}], cannot complete migration",
                        configId
                    );
                    return UnexpectedMigrationException.forMissingCalculator();
                })
            );
    }

    /**
     * Reads the provisioning calculator configuration on each call and subtracts its drift time
     * from the provisioning start time to get the catch-up point.
     */
    private CompletableFuture<LocalDateTime> getPublishingCalculatorCatchUptime(
        final LocalDateTime provisioningStateTransitionedTime
    ) {
        return provisioningCalculatorConfigurationService.get()
            .thenApply(provisioningCalculatorConfiguration ->
                provisioningStateTransitionedTime.minus(provisioningCalculatorConfiguration.getDriftTime())
            );
    }
}
