/*
 * Computes what a sync would change without applying it. runSync loads the selected domains and
 * preprocesses the group sync configuration. It then reads one model from the LDAP directory and
 * one from the service and diffs them into a SyncActionPlan. Failsafes built from the directory
 * profile's safeguards then check that plan, and DryRunInfoCreator turns the plan, alerts,
 * failsafe events and safeguards into a DryRunResult. A FailSafeEventException counts as a normal
 * outcome whose events go into the result, while any other exception is logged and rethrown
 * wrapped in RuntimeException. getLdapDirectoryDataFetcher is protected so a subclass can supply
 * another fetcher.
 */
package com.vmware.vidm.dirsynclib.sync;

import com.vmware.horizon.connector.management.rest.media.directoryconfig.eds.domain.DirectoryDomains;
import com.vmware.horizon.connector.model.DryRunResult;
import com.vmware.horizon.connector.model.Safeguards;
import com.vmware.vidm.dirsynclib.gateway.operations.DirectoryDomainOperations;
import com.vmware.vidm.dirsynclib.model.DirectoryDomain;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.syncprofile.DirectorySyncProfileDto;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.AbstractLdapDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryCompleteSyncDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.GroupSyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.DirectoryConfigurationTransformerUtil;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncConfigFetcher;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafe;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafeEngine;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafeEventException;
import com.vmware.vidm.dirsynclib.sync.failcheck.SafeguardsService;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;
import com.vmware.vidm.dirsynclib.sync.results.DryRunInfoCreator;
import com.vmware.vidm.dirsynclib.sync.service.FullSyncIdmServiceDirectoryDataFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DryRunSyncService {


    private static final Logger logger = LoggerFactory.getLogger(DryRunSyncService.class);

    @Autowired
    private DirectoryDomainOperations directoryDomainOperations;

    @Autowired
    private FailSafeEngine failSafeEngine;

    @Autowired
    private DirectorySyncDiffer directorySyncDiffer;

    @Autowired
    private DirectoryConfigurationTransformerUtil directoryConfigurationTransformerUtil;

    @Autowired
    private DryRunInfoCreator dryRunInfoCreator;

    @Autowired
    private DirectorySyncConfigFetcher directorySyncConfigFetcher;

    @Autowired
    private FullSyncIdmServiceDirectoryDataFetcher fullSyncIdmServiceDirectoryDataFetcher;

    @Autowired
    private LdapDirectoryCompleteSyncDataFetcher ldapDirectoryCompleteSyncDataFetcher;

    @Autowired
    private GroupSyncConfigPreProcessor groupSyncConfigPreProcessor;

    @Autowired
    private SafeguardsService safeguardsService;


    protected DryRunResult runSync(final String tenantId, DirectoryConfiguration directoryConfiguration) {
        // The plan stays null if a FailSafeEventException arises before the plan is wrapped, and
        // createSyncResult then receives null.
        WithAlerts<SyncActionPlan> syncActionPlanWithAlerts = null;

        List<FailSafeEvent> failSafeEvents = new ArrayList<>();

        // This empty Safeguards is reported only when a FailSafeEventException comes before the
        // profile's safeguards are read.
        Safeguards safeguards = new Safeguards();
        try {
            // Only the domains marked selected for this directory shape the query configuration
            // that both fetchers use.
            DirectorySyncQueryConfig directorySyncQueryConfig = groupSyncConfigPreProcessor.preprocessDirectorySyncConfig(
                    tenantId,
                    directoryConfiguration,
                    getSelectedDomains(tenantId,
                            directoryConfiguration.getDirectoryConfiguration().getDirectoryConfigId()
                                    .toString()), new ArrayList<>()
            );

            // The datastore configuration is converted once and shared by the directory and
            // service fetchers.
            com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration datastoreDirectoryConfiguration =
                    directoryConfigurationTransformerUtil.getDirectoryConfig(directoryConfiguration.getDirectoryConfiguration());

            WithAlerts<CanonicalDirectory> modelFromDirectoryWithAlerts =
                    getLdapDirectoryDataFetcher().getModel(directorySyncQueryConfig, datastoreDirectoryConfiguration);


            CanonicalDirectory modelFromService = fullSyncIdmServiceDirectoryDataFetcher.getModel(tenantId,
                    directoryConfiguration.getDirectoryConfiguration().getDirectoryConfigId().toString(),
                    directorySyncQueryConfig,
                    datastoreDirectoryConfiguration);

            DirectorySyncProfileDto directorySyncProfile =
                    directorySyncConfigFetcher.getDirectorySyncProfile(tenantId, directoryConfiguration.getDirectoryConfiguration().getDirectoryConfigId());

            // The plan compares the directory model's payload with the service model. The
            // directory's alerts are kept apart and reattached below.
            SyncActionPlan syncActionPlan = directorySyncDiffer.getSyncActionPlan(modelFromDirectoryWithAlerts.getPayload(), modelFromService);

            // Safeguards and the wrapped plan are set before failSafeEngine.apply, so a
            // FailSafeEventException thrown by apply still reports both in the result.
            safeguards = directorySyncProfile.getSafeguards();

            syncActionPlanWithAlerts = new WithAlerts<>(syncActionPlan, modelFromDirectoryWithAlerts.getAlerts());

            // The failsafes are built from the profile's safeguards, so the checks follow that
            // directory's settings.
            List<FailSafe> failSafes = safeguardsService.createFailsafes(safeguards);

            failSafeEngine.apply(modelFromService, syncActionPlan, failSafes);

        } catch (FailSafeEventException failSafeEventException) {
            // The events carried by the exception become the result's failsafe events. Without
            // such an exception the list stays empty.
            failSafeEvents = failSafeEventException.getFailSafeEvents();
        } catch (Exception unexpectedException) {
            logger.error("Unexpected Exceptions during dry run ", unexpectedException);
            // Checked and unchecked failures alike leave as RuntimeException, and no DryRunResult
            // is produced.
            throw new RuntimeException(unexpectedException);
        }

        return dryRunInfoCreator.createSyncResult(syncActionPlanWithAlerts, failSafeEvents, safeguards, tenantId, 0);
    }

    private List<String> getSelectedDomains(String tenantId, String directoryId) {
        // Blocks until the domains are loaded. A result that is not DirectoryDomains fails with
        // ClassCastException.
        DirectoryDomains directoryDomains =
                directoryDomainOperations.getAllDomains(tenantId, UUID.fromString(directoryId)).join();
        // Only the names of domains marked selected are kept, and an empty selection yields an
        // empty list. The directory ID is a UUID's string form, so UUID.fromString parses it back.
        return directoryDomains.getItems().stream()
                .filter(DirectoryDomain::isSelected)
                .map(DirectoryDomain::getName)
                .collect(Collectors.toList());
    }

    /**
     * By default the complete-sync LDAP fetcher supplies the directory model.
     */
    protected AbstractLdapDirectoryDataFetcher getLdapDirectoryDataFetcher() {
        return this.ldapDirectoryCompleteSyncDataFetcher;
    }


}
