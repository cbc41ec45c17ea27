/*
 * Syncs directory groups without their members, one batch at a time. startProcessingAction
 * collects the group DNs from the identity group info, deduplicates them and maps them per domain
 * base DN for the selected domains. It then splits each domain's list into batches and passes them
 * to syncGroupsInBatches. For each batch a fresh SyncDataAccumulator gathers the fetched and
 * validated LDAP groups, their canonical forms, converted attributes and alerts, and the model
 * built from it is pushed through syncGroups. Subclasses supply the directory-specific fetch,
 * transformer, attribute conversion and dynamic group service. When nested group members are
 * requested, the action returns before any query.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Abstract class for an action to sync groups in batches
 */
@Component
public abstract class GroupDataAction extends AbstractLdapDirectoryBatchSyncAction {
    private static final Logger log = LoggerFactory.getLogger(GroupDataAction.class);

    /**
     * Turns each batch's accumulator into the CanonicalDirectory model with its alerts.
     */
    private final ModelBuilderActionImpl modelBuilderAction;
    /**
     * Supplies the maximum batch size used to partition each domain's group DNs; visible to
     * subclasses.
     */
    protected final SyncBatchConfiguration syncBatchConfiguration;

    @Autowired
    protected GroupDataAction(
            final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
            final DirectorySyncPushEngine directorySyncPushEngine,
            final DirectorySyncDiffer directorySyncDiffer,
            final ModelBuilderActionImpl modelBuilderAction,
            final SyncBatchConfiguration syncBatchConfiguration,
            final SyncExecutionStoringService syncExecutionStoringService,
            final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler
    ) {
        // Shared collaborators go to the base class; only the model builder and batch
        // configuration are kept here.
        super(
                userGroupDirectorySyncOperations,
                directorySyncPushEngine,
                directorySyncDiffer,
                syncExecutionStoringService,
                directorySwitchProvisioningHandler
        );
        this.modelBuilderAction = modelBuilderAction;
        this.syncBatchConfiguration = syncBatchConfiguration;
    }

    /**
     * Retrieve all group data in batches and sync them after converting to appropriate models
     *
     * @param directorySyncQueryConfig
     *            object holding all the information required to make a content sync
     * @param directoryConfiguration
     *            the GATEWAY's configuration for the instance it manages
     * @param syncExecution
     *            syncExecution object
     */
    @Override
    protected void startProcessingAction(
            final DirectorySyncQueryConfig directorySyncQueryConfig,
            final DirectoryConfiguration directoryConfiguration,
            final SyncExecution syncExecution) {

        log.info("Start sync groups with directoryId {} and tenantId {}",
                 syncExecution.getLdapDirectoryConfigurationId(),
                 syncExecution.getTenantId());

        boolean shouldFetchNestedGroupsAndMembers = directorySyncQueryConfig.getGroupQueryConfig()
        		.fetchNestedGroupMembers();

        // With nested group members requested, nothing is queried or synced by this action.
        if (shouldFetchNestedGroupsAndMembers) {
            log.info("Skip GroupDataAction processor");
            return;
        }

        // Only the values of the identity group info map are used; each contributes its group DN.
        List<String> groupIdentifiers = getGroupDnsFromLdapIdentityGroup(
                directorySyncQueryConfig.getGroupQueryConfig().getIdentityGroupInfo().values());

        // The HashSet drops repeated DNs, so a group listed twice is queried and synced once per
        // run; only domains in the selected domain names keep an entry.
        Map<String, List<String>> domainDnToGroupDns = getFilteredDomainDnToGroupDnsForSelectedDomains(
        		new HashSet<String>(groupIdentifiers),
        		directoryConfiguration,
        		directorySyncQueryConfig.getSelectedDomainNames());

        for (Map.Entry<String, List<String>> domainDnToGroupDnsEntry: domainDnToGroupDns.entrySet()) {
            String baseDn = domainDnToGroupDnsEntry.getKey();
            List<String> groupDns = domainDnToGroupDnsEntry.getValue();

            // Lists.partition yields consecutive sublists of at most the configured size, the last
            // one smaller. For example, 250 DNs with a maximum of 100 give batches of 100, 100 and
            // 50. A size of zero or less makes it throw IllegalArgumentException.
            List<List<String>> groupIdentifiersInBatches = Lists.partition(
                groupDns,
                syncBatchConfiguration.getUserGroupSyncMaxBatchSize());

            // The domain's base DN is passed on as the search base for both the LDAP fetch and the
            // query config of every batch.
            syncGroupsInBatches(
                    directorySyncQueryConfig,
                    directoryConfiguration,
                    groupIdentifiersInBatches,
                    baseDn,
                    syncExecution);
        }
    }

    /**
     * Processes batches in order, each fully independent of the others. A fetch failure throws
     * DirectorySyncFailureException, so later batches of this and any remaining domains are not
     * synced.
     */
    protected void syncGroupsInBatches(
            final DirectorySyncQueryConfig directorySyncQueryConfig,
            final DirectoryConfiguration directoryConfiguration,
            final List<List<String>> groupIdentifiersInBatches,
            final String groupDn,
            final SyncExecution syncExecution) {

        // Each batch is pushed with empty member maps, so group membership is never resolved here.
        for (List<String> groupIdentifiersInBatch: groupIdentifiersInBatches) {
            // A new accumulator per batch keeps one batch's groups and alerts out of the next
            // batch's model.
            SyncDataAccumulator resultAccumulator = new SyncDataAccumulator();

            // Fetch the groups of this batch of group dns from ldap
            List<LdapGroup> allGroupsFromDirectory = fetchGroupsWithAlertsFromDirectoryAsync(
                    directoryConfiguration,
                    resultAccumulator,
                    groupIdentifiersInBatch,
                    groupDn,
                    syncExecution);

            // transform all the groups to Canonical form
            WithAlerts<CanonicalDirectory> modelFromDirectoryWithAlerts = getModelFromDirectoryWithAlerts(
                    directoryConfiguration,
                    directorySyncQueryConfig.withGroupSearchBaseDn(groupDn),
                    resultAccumulator,
                    allGroupsFromDirectory);

            // Runs after the model is built and before the push. The DN to external id map built
            // next uses Collectors.toMap, which throws IllegalStateException on two groups with
            // the same DN and NullPointerException on a null external id.
            updateGroupsIfProvisioningChangeCompleted(syncExecution, resultAccumulator, directorySyncQueryConfig);

            // Extract dnsToExternalIds map from allGroupsFromDirectory
            Map<String, String> dnsToExternalIds =
                    allGroupsFromDirectory.stream()
                    .collect(Collectors.toMap(LdapObject::getDistinguishedName, CanonicalObject::getExternalId));

            // sync batch of groups data
            syncGroups(
                    modelFromDirectoryWithAlerts,
                    syncExecution,
                    dnsToExternalIds,
                    new HashMap<>(),
                    groupDn, 
                    new HashMap<String, List<String>>()); // no dns to retrieve their members from
        }
    }

    /**
     * Dynamic group service that each concrete subclass provides.
     */
    protected abstract LdapDynamicGroupService getDynamicGroupService();

    /**
     * Converts raw LDAP groups to canonical groups; the output may be shorter than the input, as
     * the count log below shows.
     */
    protected abstract CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer();

    /**
     * Works in place on the accumulator's groups, so it relies on the groups being accumulated
     * first.
     */
    protected abstract void convertGroupAttributes(
            final DirectorySyncQueryConfig directorySyncQueryConfig,
            final SyncDataAccumulator resultAccumulator,
            final DirectoryConfiguration directoryConfiguration);

    /**
     * The order matters: transform, accumulate, convert attributes, collect alerts, then build the
     * model. Attribute conversion and alert collection read what the accumulator already holds,
     * and buildModel reflects only what was added before it.
     */
    private WithAlerts<CanonicalDirectory> getModelFromDirectoryWithAlerts(
            final DirectoryConfiguration directoryConfiguration,
            final DirectorySyncQueryConfig directorySyncQueryConfig,
            final SyncDataAccumulator resultAccumulator,
            final List<LdapGroup> allGroupsFromDirectory) {

        List<Group> allGroupsToSync = getCanonicalGroupTransformer().transform(
                allGroupsFromDirectory,
                directoryConfiguration);
        // A gap between the two counts means the transformer dropped groups; for example, 100
        // retrieved and 97 to sync means three were filtered out.
        log.info("Retrieved {} groups from AD. {} groups to be synced after transformation",
                allGroupsFromDirectory.size(),
                allGroupsToSync.size());

        // accumulate groups after convertion to Canonical form
        resultAccumulator.accumulateGroups(allGroupsToSync);

        // converts attributes of the accumulated groups
        convertGroupAttributes(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);

        // get all alerts from data accumulator
        accumulateAttributeAlert(directorySyncQueryConfig, resultAccumulator);

        // transform The query results to the asset model WithAlerts represents the model with
        // the cumulated alerts from all stages of the processing
        return modelBuilderAction.buildModel(resultAccumulator);
    }

    /**
     * Directory-specific query for the batch's groups under the given search base. Its checked
     * exceptions are turned into DirectorySyncFailureException by the caller.
     */
    protected abstract List<LdapGroup> getGroupsWithoutMembersForIdentifiers(
            final SyncExecution syncExecution,
            DirectoryConfiguration directoryConfiguration,
            List<String> groupIdentifiers,
            String groupBaseSearchBaseDn)
            throws DirectoryConnectionException, QueryException, AuthenticationException;

    /**
     * Fetches one batch, validates it against the accumulator, and returns the raw groups for both
     * the model and the DN to external id map.
     */
    private List<LdapGroup> fetchGroupsWithAlertsFromDirectoryAsync(
            DirectoryConfiguration directoryConfiguration,
            SyncDataAccumulator resultAccumulator,
            List<String> groupIdentifiersInBatch,
            String groupBaseSearchBaseDn,
            final SyncExecution syncExecution) {
        log.info("Sync in batches: Starting to pull data from the AD");
        try {
            List<LdapGroup> allGroupData = getGroupsWithoutMembersForIdentifiers(
                    syncExecution,
                    directoryConfiguration,
                    groupIdentifiersInBatch,
                    groupBaseSearchBaseDn);

            // Validation receives the batch's accumulator and search base, so its findings become
            // part of this batch's model.
            validateLdapGroups(allGroupData, syncExecution, resultAccumulator, groupBaseSearchBaseDn);

            return allGroupData;
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            // Any of the three checked exceptions ends the whole group sync. The unchecked wrapper
            // keeps the original message and cause.
            log.error("Error occurred querying directory for groups.", e);
            throw new DirectorySyncFailureException(e.getMessage(), e);
        }
    }

}
