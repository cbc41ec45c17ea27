/*
 * Runs a directory synchronization for a tenant, either as a single pass or in batches. The single
 * pass builds the sync query from the tenant's selected domains, drops user containers outside
 * those domains, reads the current model from the directory server and the already-synced model
 * from the service, diffs them into an action plan and hands that plan to the push engine. The
 * batch pass instead delegates fetching and pushing to a processor chosen by sync method, and
 * clears the user and group sync cross-reference data before and after the run. Both passes catch
 * any exception during the work, build a result with timings, attach the group DNs fetched by name
 * only, and push the result while blocking until that push settles. Subclasses supply the
 * preprocessor, the two fetchers and the batch processor.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.connector.management.rest.media.directoryconfig.eds.domain.DirectoryDomains;
import com.vmware.horizon.connector.management.rest.media.syncprofile.eds.DirectorySyncResult;
import com.vmware.horizon.connector.model.DryRunResult;
import com.vmware.horizon.connector.model.Safeguards;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.gateway.operations.DirectoryDomainOperations;
import com.vmware.vidm.dirsynclib.gateway.operations.FetchOperations;
import com.vmware.vidm.dirsynclib.gateway.operations.PushOperations;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.DirectoryDomain;
import com.vmware.vidm.dirsynclib.model.directoryconfig.GlobalCatalogDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.LdapCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.SyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.DirectoryConfigurationTransformerUtil;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;
import com.vmware.vidm.dirsynclib.sync.results.DryRunInfoCreator;
import com.vmware.vidm.dirsynclib.sync.results.SyncResultBuilder;
import com.vmware.vidm.dirsynclib.sync.service.IdmServiceCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringServiceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDirectorySyncService {
    private static final Logger logger = LoggerFactory.getLogger(AbstractDirectorySyncService.class);

    @Autowired
    private DirectoryDomainOperations directoryDomainOperations;

    @Autowired
    private DirectorySyncDiffer directorySyncDiffer;

    @Autowired
    private DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil;

    @Autowired
    private DryRunInfoCreator dryRunInfoCreator;

    @Autowired
    private DirectorySyncPushEngine directorySyncPushEngine;

    @Autowired
    private PushOperations pushOperations;

    @Autowired
    private UserGroupDirectorySyncOperations userGroupDirectorySyncOperations;

    @Autowired
    private SyncExecutionStoringServiceImpl syncExecutionStoringService;

    @Autowired
    private FetchOperations directorySyncFetchOperations;

    /**
     * Both public entry points pass an empty list of selected group DNs, so no group is removed
     * from the name-only list built for the result.
     */
    public void sync(String tenantId, DirectoryConfiguration directoryConfiguration, boolean ignoreSafeguards,
            SyncExecution syncExecution) {
        runSync(tenantId, directoryConfiguration, ignoreSafeguards, new ArrayList<>(), syncExecution);
    }

    public void syncInBatches(String tenantId, DirectoryConfiguration directoryConfiguration,
            boolean ignoreSafeguards, SyncExecution syncExecution) {
        runSyncInBatches(tenantId, directoryConfiguration, ignoreSafeguards, new ArrayList<>(), syncExecution);
    }

    /**
     * Any exception from preprocessing through the push is caught and recorded rather than thrown,
     * so a result is still built and pushed. The status is true only when no exception was caught
     * and failSafeEvents, which this method creates empty, is still empty.
     */
    protected void runSync(final String tenantId, DirectoryConfiguration directoryConfiguration,
            boolean ignoreSafeguards, List<String> selectedGroupDns, SyncExecution syncExecution) {
        UUID directoryId = directoryConfiguration.getDirectoryConfiguration().getDirectoryConfigId();
        logger.info("Started Sync with execution id {} for directory id {}", syncExecution.getId(), directoryId);

        // Starts empty, so if the sync fails before the diff, the result is built from an empty
        // plan.
        WithAlerts<SyncActionPlan> syncActionPlanWithAlerts = new WithAlerts<>();
        List<FailSafeEvent> failSafeEvents = new ArrayList<>();
        Safeguards safeguards = new Safeguards();
        Exception syncException = null;
        // Stays null if preprocessing throws; setGroupNameOnlyGroupDNs then returns without
        // setting any name-only DNs.
        DirectorySyncQueryConfig directorySyncQueryConfig = null;

        try {
            directorySyncQueryConfig = getSyncConfigPreProcessor().preprocessDirectorySyncConfig(tenantId, directoryConfiguration,
                    getSelectedDomains(tenantId, directoryId),  selectedGroupDns);
            logger.debug("Directory sync query prepared : {}", directorySyncQueryConfig);

            // Must run after preprocessing and before fetching, because it rewrites the user
            // container list that the directory fetcher will query.
            sanitizeDirectorySyncQueryConfigForInvalidDomains(directorySyncQueryConfig, directoryConfiguration);

            com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration datastoreDirectoryConfiguration = directoryConfigurationTransformerUtil
                    .getDirectoryConfig(directoryConfiguration.getDirectoryConfiguration());

            WithAlerts<CanonicalDirectory> modelFromDirectoryWithAlerts = getLdapDirectoryDataFetcher().getModel(directorySyncQueryConfig, datastoreDirectoryConfiguration);
            logger.info("Finished retrieving from the Directory Server");

            CanonicalDirectory modelFromService = getIdmServiceDataFetcher().getModel(tenantId, directoryId.toString(), directorySyncQueryConfig, datastoreDirectoryConfiguration);
            logger.info("Finished retrieving already synced data from the Service");

            CanonicalDirectory modelFromAD = modelFromDirectoryWithAlerts.getPayload();
            // The diff helper passes the directory model to the differ first and the service model
            // second.
            SyncActionPlan syncActionPlan = logDirectoryDataAndComputeDifference(modelFromService, modelFromAD);

            if (!ignoreSafeguards) {
                logger.info("Safeguards not implemented.");
            }

            syncActionPlanWithAlerts = new WithAlerts<>(syncActionPlan, modelFromDirectoryWithAlerts.getAlerts());

            // The whole plan is pushed in one call. Photo sync is off unless a subclass overrides
            // isPhotoSync.
            directorySyncPushEngine.push(tenantId, directoryId.toString(), syncActionPlanWithAlerts.getPayload(), isPhotoSync(),
                    syncExecution);
            logger.info("Finished bulk syncing the delta to the Service");
        } catch (Exception allException) {
            syncException = allException;
            logger.error("Unexpected error occurred during sync ", syncException);
        }

        // Taken after all the work, so the logged duration covers fetch, diff and push. The
        // seconds are whole seconds from integer division: a start of 10000 ms and an end of 72500
        // ms logs 62.
        long endTime = System.currentTimeMillis();
        DryRunResult syncResult = getDryRunInfoCreator().createSyncResult(syncActionPlanWithAlerts, failSafeEvents, safeguards, tenantId, 0);
        syncResult.setSyncStartTime(syncExecution.getStartTime());
        syncResult.setSyncEndTime(endTime);
        SyncResultBuilder syncResultBuilder = new SyncResultBuilder()
                .withSyncResult(syncResult)
                .withSyncExecutionId(syncExecution.getId())
                .withException(syncException)
                .withSyncStatus(failSafeEvents.isEmpty() && syncException == null);

        DirectorySyncResult directorySyncResult = new DirectorySyncResult();
        directorySyncResult.setConnectorSyncResult(syncResultBuilder.getResult());
        setGroupNameOnlyGroupDNs(directorySyncResult, directorySyncQueryConfig, selectedGroupDns);
        // Waits for the results to be stored, so the finalize after the run finds them; a failed
        // store is left to that finalize, which fails the run.
        pushOperations.pushSyncResults(syncExecution, directorySyncResult).exceptionally(e -> null).join();
        logger.info("Completed Sync with execution id {} , directory id {} in {} seconds ", syncExecution.getId(),
                directoryId, (endTime - syncExecution.getStartTime()) / 1000);
    }

    /**
     * Builds no diff itself; the processor selected by the execution's sync method fetches and
     * pushes in batches, while this method handles cross-ref cleanup and the final result.
     */
    protected void runSyncInBatches(final String tenantId, DirectoryConfiguration directoryConfiguration,
            boolean ignoreSafeguards, List<String> selectedGroupDns, SyncExecution syncExecution) {
        UUID directoryId = directoryConfiguration.getDirectoryConfiguration().getDirectoryConfigId();
        logger.info("Started Sync in batches with execution id {} for directory id {}", syncExecution.getId(),
                directoryId);

        DirectorySyncQueryConfig directorySyncQueryConfig = null;
        Exception syncException = null;

        // Only the BATCH_DIFF method loads the previous run's date, fetched and blocked on before
        // any work starts. For other methods the execution's date is left untouched.
        if (SyncExecutionMethod.BATCH_DIFF.equals(syncExecution.getSyncMethod())) {
            syncExecution.setLastSyncExecutionDate(
                    directorySyncFetchOperations.getLastSyncExecutionDateTime(tenantId, directoryId, false).join());
        }

        // Built up front with an empty alert wrapper and null events and safeguards. Its end time
        // and alert count are filled in by whichever branch finishes the run.
        DryRunResult syncResult = dryRunInfoCreator.createSyncResult(new WithAlerts<>(), null, null, tenantId,
                0);
        syncResult.setSyncStartTime(syncExecution.getStartTime());
        DirectorySyncResult finalDirectorySyncResult = new DirectorySyncResult();

        try {
            logger.info(
                    "Clear data in DirectoryUsersSyncXref and DirectoryGroupsSyncXref by directoryId {} before sync",
                    directoryId);
            // The same two deletes run again after the try block on both the success and the
            // failure path. Those later calls sit outside the try, so an exception from them
            // propagates to the caller.
            userGroupDirectorySyncOperations.deleteDirectoryUsersSyncXrefByDirectoryId(directoryId);
            userGroupDirectorySyncOperations.deleteDirectoryGroupsSyncXrefByDirectoryId(directoryId);
            directorySyncQueryConfig = getSyncConfigPreProcessor().preprocessDirectorySyncConfig(tenantId, directoryConfiguration,
                    getSelectedDomains(tenantId, directoryId),  selectedGroupDns);
            logger.debug("Directory sync query prepared : {}", directorySyncQueryConfig);

            sanitizeDirectorySyncQueryConfigForInvalidDomains(directorySyncQueryConfig, directoryConfiguration);

            com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration datastoreDirectoryConfiguration = directoryConfigurationTransformerUtil
                    .getDirectoryConfig(directoryConfiguration.getDirectoryConfiguration());

            processLdapDirectoryData(syncExecution.getSyncMethod()).process(directorySyncQueryConfig, datastoreDirectoryConfiguration,
                    syncExecution);

            if (!ignoreSafeguards) {
                logger.info("Safeguards not implemented.");
            }
            logger.info("Finished batched syncing the delta to the Service");

        } catch (Exception allException) {
            syncException = allException;
            logger.error("Unexpected error occurred during sync ", syncException);
            syncResult.setSyncEndTime(System.currentTimeMillis());
            syncResult.setNumAlerts(syncExecution.getAggregatedAlertCount());
            // The failure result carries the exception and no sync status, unlike the single-pass
            // result, which sets an explicit status.
            finalDirectorySyncResult.setConnectorSyncResult(new SyncResultBuilder().withSyncResult(syncResult)
                    .withSyncExecutionId(syncExecution.getId()).withException(syncException).getResult());
            setGroupNameOnlyGroupDNs(finalDirectorySyncResult, directorySyncQueryConfig, selectedGroupDns);
            // Called before the result push on both the failure path and the success path.
            syncExecutionStoringService.waitToCompleteSave();
            // A failed push is swallowed by exceptionally and join only waits, so nothing from
            // this push escapes the catch block.
            pushOperations.pushSyncExecutionFailure(syncExecution, finalDirectorySyncResult).exceptionally(e -> null).join();
        }

        logger.info(
                "Clear data in DirectoryUsersSyncXref and DirectoryGroupsSyncXref by directoryId {} after sync",
                directoryId);
        userGroupDirectorySyncOperations.deleteDirectoryUsersSyncXrefByDirectoryId(directoryId);
        userGroupDirectorySyncOperations.deleteDirectoryGroupsSyncXrefByDirectoryId(directoryId);

        long endTime = System.currentTimeMillis();

        // Runs only when no exception was caught. The failure branch has already pushed its own
        // result, so a run pushes the failure or the completed result, never both.
        if (syncException == null) {
            syncResult.setSyncEndTime(System.currentTimeMillis());
            syncResult.setNumAlerts(syncExecution.getAggregatedAlertCount());
            finalDirectorySyncResult.setConnectorSyncResult(new SyncResultBuilder().withSyncResult(syncResult)
                    .withSyncExecutionId(syncExecution.getId()).getResult());
            setGroupNameOnlyGroupDNs(finalDirectorySyncResult, directorySyncQueryConfig, selectedGroupDns);
            syncExecutionStoringService.waitToCompleteSave();
            // Waits for the result to be stored, as pushSyncResults in sync does.
            pushOperations.pushSyncExecutionCompleted(syncExecution, finalDirectorySyncResult).exceptionally(e -> null).join();
        }
        logger.info("Completed Sync in batches with execution id {} , directory id {} in {} seconds ",
                syncExecution.getId(), directoryId, (endTime - syncExecution.getStartTime()) / 1000);
    }

    /**
     * Logs object counts at info and external ids at debug, before and after the diff, then
     * returns the differ's plan unchanged.
     */
    private SyncActionPlan logDirectoryDataAndComputeDifference(CanonicalDirectory modelFromService,
            CanonicalDirectory modelFromAD) {
        logger.info("Retrieved {} objects from Service and {} from AD to perform diff", modelFromService.size(),
                modelFromAD.size());
        logger.debug("Retrieved objects from Service to perform diff : {}", modelFromService.getDirectoryObjects()
                .stream().map(CanonicalObject::getExternalId).collect(Collectors.toList()));
        logger.debug("Retrieved objects from AD to perform diff : {}", modelFromAD.getDirectoryObjects().stream()
                .map(CanonicalObject::getExternalId).collect(Collectors.toList()));
        SyncActionPlan syncActionPlan = directorySyncDiffer.getSyncActionPlan(modelFromAD, modelFromService);
        logger.info("{} objects to sync after performing diff", syncActionPlan.getObjectSyncActions().size());
        logger.debug("Objects to be synced after performing diff : {}", syncActionPlan.getObjectSyncActions().stream()
                .map(ObjectSyncAction::toString).collect(Collectors.toList()));
        return syncActionPlan;
    }

    /**
     * Global catalog configurations are returned unfiltered. For any other configuration, a user
     * container is kept only if the domain derived from its search DN, upper-cased, is exactly one
     * of the selected domain names, also upper-cased. This is exact set membership, not a suffix
     * match: a container whose DN yields "sub.example.com" is dropped when only "example.com" is
     * selected.
     */
    private void sanitizeDirectorySyncQueryConfigForInvalidDomains(
            DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration) {
        if (directoryConfiguration.getDirectoryConfiguration() instanceof GlobalCatalogDirectoryConfiguration) {
            return;
        }
        Set<String> selectedDomains =
                directorySyncQueryConfig.getSelectedDomainNames().stream().map(String::toUpperCase)
                        .collect(Collectors.toSet());
        Set<String> filteredUserContainerIdentifiers = new HashSet<>();
        directorySyncQueryConfig.getUserQueryConfig().getUserContainerIdentifiers()
                .forEach(userContainerIdentifier -> {
                    // Only the left part of the pair from extractFilterFromDn is used to find the
                    // domain, but the full identifier is what gets kept.
                    String searchDN = LdapUtils.extractFilterFromDn(userContainerIdentifier).getLeft();
                    if (selectedDomains.contains(LdapUtils.getDomainFromDn(searchDN).toUpperCase())) {
                        filteredUserContainerIdentifiers.add(userContainerIdentifier);
                    }
                });
        // The list is replaced with a HashSet, so duplicate identifiers collapse and their
        // original order is lost.
        directorySyncQueryConfig.getUserQueryConfig().setUserContainerIdentifiers(filteredUserContainerIdentifiers);
    }

    protected boolean isPhotoSync() {
        return false;
    }

    /**
     * Starts from the groups fetched by name only, removes any explicitly selected group DNs, and
     * stores the rest on the run result. The stored list is sorted case-insensitively, with
     * duplicates that differ only in case merged. For example, name-only {"CN=B,DC=x",
     * "cn=a,DC=x"} with selected ["cn=b,dc=x"] gives ["cn=a,DC=x"]. Nothing is set when the query
     * config is null or the connector result has no run result.
     */
    @VisibleForTesting
    public void setGroupNameOnlyGroupDNs(DirectorySyncResult directorySyncResult,
                                         DirectorySyncQueryConfig directorySyncQueryConfig,
                                         List<String> selectedGroupDns) {
        if(directorySyncQueryConfig == null) {
            return;
        }
        TreeSet<String> groupNameOnlyDnsSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        groupNameOnlyDnsSet.addAll(
                directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchGroupsOnly());
        if (selectedGroupDns != null && !selectedGroupDns.isEmpty()) {
            // Upper-casing before removal has no effect on matching, because the set's comparator
            // ignores case.
            selectedGroupDns.stream().map(String::toUpperCase).toList().forEach(groupNameOnlyDnsSet::remove);
        }
        if (directorySyncResult.getConnectorSyncResult().getSyncRunResult() != null) {
            directorySyncResult.getConnectorSyncResult().getSyncRunResult()
                    .setGroupNameOnlyDNs(new ArrayList<>(groupNameOnlyDnsSet));
        }
    }

    /**
     * Blocks until the domain lookup completes and returns the names of only the domains flagged
     * as selected; the list is empty if none are flagged.
     */
    private List<String> getSelectedDomains(String tenantId, UUID directoryId) {
        DirectoryDomains domains = directoryDomainOperations.getAllDomains(tenantId, directoryId).join();
        return domains.getItems().stream().filter(DirectoryDomain::isSelected).map(DirectoryDomain::getName).collect(Collectors.toList());
    }

    /**
     * Get a sync config preprocessor
     *
     * @return sync config preprocessor
     */
    protected abstract SyncConfigPreProcessor getSyncConfigPreProcessor();

    /**
     * Get a preconfigured LDAP directory data fetcher
     *
     * @return a preconfigured LDAP directory data fetcher
     */
    protected abstract LdapCanonicalDirectoryDataFetcher getLdapDirectoryDataFetcher();

    /**
     * Get a preconfigured idm service directory data fetcher
     *
     * @return idm service directory data fetcher
     */
    protected abstract IdmServiceCanonicalDirectoryDataFetcher getIdmServiceDataFetcher();

    /**
     * Get data processor which fetches the data and issues to the sync push engine in batches
     *
     * @return LdapDirectoryDataProcessor implementation
     */
    protected abstract LdapDirectoryDataProcessor processLdapDirectoryData(SyncExecutionMethod syncMethod);

    /**
     * runSync creates its result through this getter, so an override changes that path;
     * runSyncInBatches uses the field directly.
     */
    protected DryRunInfoCreator getDryRunInfoCreator() {
        return dryRunInfoCreator;
    }
}
