/*
 * Serves migration reports for one tenant and one target system. Every public method first
 * resolves the provisioning config by name, and fails with ProvisioningConfigNotFoundException
 * when it is absent. The report readers then load reporting states stored under the config's
 * internal id. getReport reads the file recorded for the newest COMPLETED run. getReportingStates
 * turns the newest state of each requested status into a summary, using the tenant's diff config
 * for that target. Create and cancel pass the resolved config to ReportingRunApiManager on the
 * business-operations executor.
 */
package com.vmware.vidm.usergroup.service.migration.reporting;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.MigrationReportingUserAttributeFilter;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.exceptions.migration.reports.MigrationReportNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigNotFoundException;
import com.vmware.vidm.usergroup.model.migration.reporting.CreateMigrationReport;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;
import com.vmware.vidm.usergroup.model.migration.reporting.state.MigrationReportingSummary;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigService;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MigrationReportService {

    private static final Logger log = LoggerFactory.getLogger(MigrationReportService.class);
    /**
     * Built with Set.of, so it cannot be modified; callers that add to it get
     * UnsupportedOperationException.
     */
    public static final Set<String> DEFAULT_ATTRIBUTES_TO_IGNORE = Set.of("domain");

    private final ReportingStateService reportingStateService;
    private final ReportingStateConverter reportingStateConverter;
    private final ReportingRunApiManager reportingRunApiManager;
    private final ProvisioningConfigService provisioningConfigService;
    private final MigrationReportingPersistenceService migrationReportingPersistenceService;
    private final MigrationReportingConfigurationService migrationReportingConfigurationService;
    /**
     * The "businessOperationsExecutorUgs" executor; it is used for the Async compose steps and to
     * hand off file reads.
     */
    private final ContextPassingExecutor businessOperationsExecutor;

    @Autowired
    public MigrationReportService(final ReportingStateService reportingStateService,
                                  final ReportingStateConverter reportingStateConverter,
                                  final ReportingRunApiManager reportingRunApiManager,
                                  final ProvisioningConfigService provisioningConfigService,
                                  final MigrationReportingPersistenceService migrationReportingPersistenceService,
                                  final MigrationReportingConfigurationService migrationReportingConfigurationService,
                                  @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor businessOperationsExecutor) {
        this.reportingStateService = reportingStateService;
        this.reportingStateConverter = reportingStateConverter;
        this.reportingRunApiManager = reportingRunApiManager;
        this.provisioningConfigService = provisioningConfigService;
        this.migrationReportingPersistenceService = migrationReportingPersistenceService;
        this.migrationReportingConfigurationService = migrationReportingConfigurationService;
        this.businessOperationsExecutor = businessOperationsExecutor;
    }

    /**
     * @param tenantId                the tenant
     * @param targetSystemName        the target system name that is being migrated
     * @param migrationReportingEntityType the type of report file to get
     * @return the report
     */
    public CompletableFuture<String> getReport(final String tenantId,
                                               final String targetSystemName,
                                               final MigrationReportingEntityType migrationReportingEntityType) {
        // Three dependent steps run in order: resolve the config, load its COMPLETED states newest
        // first, then read the file for the requested entity type from the first state. Each
        // failure, including "no completed run", fails the returned future instead of being thrown
        // to the caller.
        return getProvisioningConfig(tenantId, targetSystemName)
                // load the completed runs for the provisioning config
                .thenCompose(provisioningConfig ->
                        reportingStateService.getAllByReportingStatusesOrderedByLatestCreatedTime(
                                tenantId,
                                provisioningConfig.getInternalConfigId(),
                                Set.of(ReportingStatus.COMPLETED)
                        )
                )
                // get latest completed reporting status
                .thenApply(reportingStateList -> {
                    if (reportingStateList.isEmpty()) {
                        // Thrown inside thenApply, so the caller sees it as the cause of the
                        // failed future, not as a direct exception.
                        throw MigrationReportNotFoundException.forReportingConfigNotFound();
                    }
                    // Index 0 is the most recent completed run, because the repository call orders
                    // by latest created time.
                    return reportingStateList.get(0);
                })
                // load report
                .thenCompose(reportingState -> {
                    // get the path associated with the reporting run and desired entity type
                    String reportPath = reportingState.getDiffSummary().getFinalReportPathMap().get(migrationReportingEntityType);
                    return loadFileFromS3Async(reportPath);
                });
    }

    /**
     * Loads the {@link MigrationReportingSummary} for the last reporting state of each distinct {@link ReportingStatus}.
     */
    public CompletableFuture<List<MigrationReportingSummary>> getReportingStates(final String tenantId,
                                                                                 final String targetSystemName,
                                                                                 final Set<ReportingStatus> reportingStatuses,
                                                                                 @Nullable final MigrationReportingUserAttributeFilter userAttributeFilter) {
        // Fixes the locale to Locale.US for callers that do not supply one.
        return getReportingStates(tenantId, targetSystemName, reportingStatuses, userAttributeFilter, Locale.US);
    }

    public CompletableFuture<List<MigrationReportingSummary>> getReportingStates(final String tenantId,
                                                                                 final String targetSystemName,
                                                                                 final Set<ReportingStatus> reportingStatuses,
                                                                                 @Nullable final MigrationReportingUserAttributeFilter userAttributeFilter,
                                                                                 final Locale locale) {
        // The diff config lookup is started as soon as this chain is built, so it runs while the
        // config and state lookups proceed; thenCombine waits for both. If the tenant has no diff
        // config for this target, the whole result fails. A null user attribute filter is replaced
        // with ALL. Example: states newest first [A COMPLETED, B X, C COMPLETED] with requested
        // statuses {COMPLETED, X} yield summaries for [A, B].
        return getProvisioningConfig(tenantId, targetSystemName)
                // load the runs with the requested statuses for the provisioning config
                .thenCompose(provisioningConfig ->
                        reportingStateService.getAllByReportingStatusesOrderedByLatestCreatedTime(
                                tenantId,
                                provisioningConfig.getInternalConfigId(),
                                reportingStatuses
                        )
                )
                // convert reporting states to reporting summaries
                .thenCombine(migrationReportingConfigurationService.getMigrationReportingConfig(tenantId, targetSystemName), (reportingStates, migrationDiffConfig) ->
                        findFirstByReportingStatePreservingOrder(reportingStates, reportingStatuses).stream()
                                .map(reportingState -> reportingStateConverter.convert(
                                        reportingState,
                                        migrationDiffConfig,
                                            (userAttributeFilter == null ? MigrationReportingUserAttributeFilter.ALL : userAttributeFilter),
                                            locale
                                ))
                                .toList()
                );
    }

    /**
     * The reporting state returned by create is only used for the log line; the caller gets a Void
     * future that completes after that log line is written.
     */
    public CompletableFuture<Void> createMigrationReport(String tenantId,
                                                         CreateMigrationReport createMigrationReport) {
        return getProvisioningConfig(tenantId, createMigrationReport.getTargetSystemName())
                .thenComposeAsync(provisioningConfig -> reportingRunApiManager.create(provisioningConfig, createMigrationReport), businessOperationsExecutor)
                .thenAccept(reportingState -> log.info("Created migration report for tenant {} and config {}", tenantId, createMigrationReport.getTargetSystemName()));
    }

    /**
     * Cancels the run for the resolved config; the config lookup failure propagates like in the
     * other methods.
     */
    public CompletableFuture<Void> cancelMigrationReport(String tenantId,
                                                         String targetSystemName) {
        return getProvisioningConfig(tenantId, targetSystemName)
                .thenComposeAsync(reportingRunApiManager::cancel, businessOperationsExecutor);
    }


    private CompletableFuture<ProvisioningConfig> getProvisioningConfig(final String tenantId, final String targetSystemName) {
        // An empty Optional from getByName becomes a failed future carrying
        // ProvisioningConfigNotFoundException with the requested name.
        return provisioningConfigService.getByName(tenantId, targetSystemName)
                .thenApply(provisioningConfigOpt -> provisioningConfigOpt
                        .orElseThrow(() -> ProvisioningConfigNotFoundException.withName(targetSystemName))
                );
    }

    private CompletableFuture<String> loadFileFromS3Async(final String reportPath) {
        // Function.identity leaves the text unchanged; the Async step only moves completion, and
        // every stage after it, onto the business-operations executor.
        return migrationReportingPersistenceService.readAsString(reportPath)
                .thenApplyAsync(Function.identity(), businessOperationsExecutor);
    }


    /**
     * Keeps the first reporting state of each status preserving the order of the list and filters out all statuses not included in the set.
     */
    private List<ReportingState> findFirstByReportingStatePreservingOrder(List<ReportingState> orderedReportingStates, final Set<ReportingStatus> reportingStatuses) {
        // Records the statuses already taken, so only the first state seen for each status is
        // kept.
        Set<ReportingStatus> foundReportingStatus = new HashSet<>();
        // Insertion order is kept, so the output stays in the same order as the input (newest
        // first).
        List<ReportingState> filteredReportingStates = new LinkedList<>();
        // States whose status was not requested are dropped before deduplication. An empty input
        // or an empty status set yields an empty list.
        orderedReportingStates.stream()
                .filter(reportingState -> reportingStatuses.contains(reportingState.getReportingStatus()))
                .forEach(reportingState -> {
                    // First occurrence wins. For example, [A COMPLETED, B COMPLETED] keeps A only,
                    // because A comes earlier, which means newer, in the ordered list.
                    if (!foundReportingStatus.contains(reportingState.getReportingStatus())) {
                        filteredReportingStates.add(reportingState);
                        foundReportingStatus.add(reportingState.getReportingStatus());
                    }
                });

        return filteredReportingStates;

    }
}
