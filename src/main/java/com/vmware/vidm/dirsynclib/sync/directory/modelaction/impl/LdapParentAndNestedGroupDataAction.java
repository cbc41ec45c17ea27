/*
 * Syncs the directory's selected groups and, level by level, the groups nested under them, one
 * base DN at a time. startProcessingAction splits the configured group DNs by domain base DN. For
 * each base DN, syncParentAndNestedGroupsInBatches walks a breadth-first queue: it fetches each
 * batch of groups without members, builds a canonical model through modelBuilderAction, queues the
 * batch's nested groups for the next level and then hands the batch to syncGroups. Subclasses
 * supply the directory-specific queries, the transformer and the attribute conversion. The group
 * query config is shared mutable state, and each fetch sets its DN-to-mapped-name map on it.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.horizon.connector.mvc.Const;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.ldap.PagedResultsControl;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public abstract class LdapParentAndNestedGroupDataAction extends AbstractLdapDirectoryBatchSyncAction {

    private static final Logger logger = LoggerFactory.getLogger(LdapParentAndNestedGroupDataAction.class);

    /**
     * Supplies the batch size, which is used both for DN batches and as the LDAP page size. It
     * also supplies the nested depth limit and the flag that turns on parent-to-child memberOf
     * mapping.
     */
    private final SyncBatchConfiguration syncBatchConfiguration;
    /**
     * Turns each batch's accumulator into the canonical model that syncGroups receives; each batch
     * gets a fresh accumulator.
     */
    private final ModelBuilderActionImpl modelBuilderAction;

    protected LdapParentAndNestedGroupDataAction(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                                                 final DirectorySyncPushEngine directorySyncPushEngine,
                                                 final DirectorySyncDiffer directorySyncDiffer,
                                                 final SyncExecutionStoringService syncExecutionStoringService,
                                                 final SyncBatchConfiguration syncBatchConfiguration,
                                                 final ModelBuilderActionImpl modelBuilderAction,
                                                 final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer, syncExecutionStoringService,
                directorySwitchProvisioningHandler);
        this.syncBatchConfiguration = syncBatchConfiguration;
        this.modelBuilderAction = modelBuilderAction;
    }

    protected abstract LdapDynamicGroupService getDynamicGroupService();

    /**
     * Converts the fetched LDAP groups into canonical Group objects, which are then added to the
     * batch accumulator.
     */
    protected abstract CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer();

    /**
     * Runs on the accumulator after the batch's groups have been added to it and before the
     * attribute alert check and the model build.
     */
    protected abstract void convertGroupAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                                   final SyncDataAccumulator syncDataAccumulator,
                                                   final DirectoryConfiguration directoryConfiguration);

    /**
     * Fetches one page of the groups nested in groupDnList under baseDn. The paged results control
     * in the returned controls must be null once no pages remain, because that is what ends the
     * loop in fetchNestedGroupsFromAD.
     */
    protected abstract Pair<List<LdapGroup>, LdapContextControls> getPagedNestedGroupsForGroupsDn(final DirectoryConfiguration directoryConfiguration,
                                                                                                  final String baseDn,
                                                                                                  final List<String> groupDnList,
                                                                                                  final LdapContextControls ldapContextControls) throws DirectoryConnectionException,
            QueryException,
            AuthenticationException;

    /**
     * Fetches the batch's groups by DN without member details; the result feeds validation, the
     * transform and the DN-keyed maps built per batch.
     */
    protected abstract List<LdapGroup> getGroupsWithoutMembersForIdentifiers(final SyncExecution syncExecution,
                                                                            final DirectoryConfiguration directoryConfiguration,
                                                                            final List<String> groupIdentifiers,
                                                                            final String baseDn,
                                                                            final DirectorySyncQueryConfig directorySyncQueryConfig)
            throws DirectoryConnectionException, QueryException, AuthenticationException;

    /**
     * Its result is set on the group query config by updateGroupQueryConfig before each transform
     * and for each nested page.
     */
    protected abstract Map<String, String> mapGroupDnToGroupNameForLdapGroups(final DirectoryConfiguration directoryConfiguration,
                                                                             final List<LdapGroup> ldapGroups);

    /**
     * Returns at once when nested group fetching is off, so this action then syncs neither parent
     * nor nested groups. Otherwise each domain base DN is processed in full, one after another,
     * with its own queues and depth count.
     */
    @Override
    protected void startProcessingAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final DirectoryConfiguration directoryConfiguration,
                                         final SyncExecution syncExecution) {

        logger.info("Start processing direct and nested groups");

        final boolean shouldFetchNestedGroupsAndMembers = directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers();
        if (!shouldFetchNestedGroupsAndMembers) {
            logger.info("Skip processing nested groups");
            return;
        }
        // The HashSet drops duplicate DNs before they are split by domain base DN together with
        // the selected domain names.
        final List<String> groupIdentifiers = getGroupDnsFromLdapIdentityGroup(
                directorySyncQueryConfig.getGroupQueryConfig().getIdentityGroupInfo().values());
        final Map<String, List<String>> domainDnToGroupDns =
                getFilteredDomainDnToGroupDnsForSelectedDomains(new HashSet<>(groupIdentifiers), directoryConfiguration,
                        directorySyncQueryConfig.getSelectedDomainNames());

        for (Map.Entry<String, List<String>> identityGroupEntry : domainDnToGroupDns.entrySet()) {
            final String baseDn = identityGroupEntry.getKey();
            logger.info("Start processing direct and nested groups for baseDn {} and nested group depth limit {} ", baseDn,
                    syncBatchConfiguration.getNestedGroupDepthLimit());
            syncParentAndNestedGroupsInBatches(baseDn, identityGroupEntry.getValue(), directoryConfiguration,
                    directorySyncQueryConfig, syncExecution);
        }
    }

    /**
     * Breadth-first sync of one base DN: groupsToProcessQueue holds the current level and
     * nestedGroupsToProcessQueue collects the next. currentDepth rises each time the current level
     * drains and the next level moves over. With a depth limit of 2, depth 0 syncs the starting
     * groups and queues their children, and depth 1 syncs those children. Depth then becomes 2 and
     * the loop stops, so grandchildren are queried but never synced. A limit of 0 runs until no
     * DNs remain after getGroupsDn filtering.
     */
    protected void syncParentAndNestedGroupsInBatches(final String baseDn,
                                                      final List<String> initialGroupsDn,
                                                      final DirectoryConfiguration directoryConfiguration,
                                                      final DirectorySyncQueryConfig directorySyncQueryConfig,
                                                      final SyncExecution syncExecution) {

        final Queue<String> groupsToProcessQueue = new LinkedList<>(initialGroupsDn);
        final Queue<String> nestedGroupsToProcessQueue = new LinkedList<>();
        int currentDepth = 0;

        // The loop continues while isMaxDepthLimitReached returns true, which is while the current
        // depth is still allowed.
        while (!groupsToProcessQueue.isEmpty() && isMaxDepthLimitReached(currentDepth)) {
            // A batch may come back smaller than the max size, because DNs returned by getGroupsDn
            // are removed from it.
            final List<String> groupsDnInBatch = getGroupsDnInBatch(baseDn, groupsToProcessQueue,
                    syncBatchConfiguration.getUserGroupSyncMaxBatchSize(), syncExecution.getLdapDirectoryConfigurationId());

            // An empty batch means the queue ran out and every polled DN was removed by
            // getGroupsDn. The level is then drained, so the queued nested level moves over.
            if (groupsDnInBatch.isEmpty()) {
                currentDepth++;
                groupsToProcessQueue.addAll(nestedGroupsToProcessQueue);
                nestedGroupsToProcessQueue.clear();
                continue;
            }

            // A fresh accumulator per batch keeps one batch's groups and alerts out of the next
            // batch's model.
            final SyncDataAccumulator resultAccumulator = new SyncDataAccumulator();

            final List<LdapGroup> ldapGroups = fetchGroupsWithoutMembersFromDirectory(directoryConfiguration, resultAccumulator, groupsDnInBatch,
                    baseDn, syncExecution, directorySyncQueryConfig);

            // Collectors.toMap throws IllegalStateException if two fetched groups share a
            // distinguished name.
            final Map<String, String> dnsToExternalIds = ldapGroups.stream().collect(
                    Collectors.toMap(LdapObject::getDistinguishedName, CanonicalObject::getExternalId));

            final Map<String, String> dnsToGroupNames = getDnsToGroupNames(directoryConfiguration, ldapGroups);

            final WithAlerts<CanonicalDirectory> modelFromDirectoryWithAlerts = getModelFromDirectoryWithAlerts(
                    directoryConfiguration, directorySyncQueryConfig, resultAccumulator, ldapGroups);

            updateGroupsIfProvisioningChangeCompleted(syncExecution, resultAccumulator, directorySyncQueryConfig);

            // Filled only when isStoreGroupsMemberOfInDb is true; otherwise syncGroups receives it
            // empty.
            final Map<String, List<String>> mapGroupsDnToGroupsMemberOf = new HashMap<>();
            // Runs after the model is built, so this batch's model used the name mapping for its
            // own groups, while the nested lookup sets the mapping again for each page of
            // children. Child DNs go to the next-level queue, not the current one.
            fetchNestedGroupsFromAD(directoryConfiguration, directorySyncQueryConfig, baseDn, groupsDnInBatch, nestedGroupsToProcessQueue,
                    mapGroupsDnToGroupsMemberOf);

            syncGroups(modelFromDirectoryWithAlerts, syncExecution, dnsToExternalIds, dnsToGroupNames, baseDn, mapGroupsDnToGroupsMemberOf);
            // The current level counts as drained only after its last batch has been synced; the
            // next level then becomes current. A child queued by two parents appears twice in the
            // queue, and only the getGroupsDn filter in getGroupsDnInBatch removes DNs.
            if (groupsToProcessQueue.isEmpty()) {
                currentDepth++;
                while (!nestedGroupsToProcessQueue.isEmpty()) {
                    groupsToProcessQueue.add(nestedGroupsToProcessQueue.poll());
                }
            }
        }

    }

    /**
     * Gives syncGroups the batch's DN-to-name map.
     */
    protected abstract Map<String, String> getDnsToGroupNames(final DirectoryConfiguration directoryConfiguration,
                                                              final List<LdapGroup> ldapGroups);

    /**
     * Returns true while the depth is within the limit. With a limit of 3, depths 0, 1 and 2 pass
     * and depth 3 fails.
     */
    private boolean isMaxDepthLimitReached(int currentDepth) {
        if (syncBatchConfiguration.getNestedGroupDepthLimit() == 0) {
            // A value of 0 means there is no depth limit
            return true;
        }
        return currentDepth < syncBatchConfiguration.getNestedGroupDepthLimit();

    }

    /**
     * Polls DNs until the batch is full or the queue is empty, removing after each fill round
     * every DN that getGroupsDn returns for this directory and base DN, then topping the batch up.
     * Example with batch size 3 and queue a, b, c, d: a, b and c are polled and getGroupsDn
     * returns b, so the batch becomes a, c. Then d is polled and the whole batch a, c, d is
     * checked again. An empty result means the queue ran out.
     */
    private List<String> getGroupsDnInBatch(final String baseDn, final Queue<String> groupsToProcessQueue, final int batchSize,
                                            final UUID directoryId) {
        final List<String> batch = new ArrayList<>();

        while (batch.size() < batchSize && !groupsToProcessQueue.isEmpty()) {
            for (int i = batch.size(); i < batchSize && !groupsToProcessQueue.isEmpty(); i++) {
                batch.add(groupsToProcessQueue.poll());
            }
            // getGroupsDn receives the whole batch each round, including DNs it has already
            // checked, and removeAll drops every copy of a returned DN.
            final List<String> existingGroupDns = getGroupsDn(directoryId, baseDn, batch);

            if (!existingGroupDns.isEmpty()) {
                batch.removeAll(existingGroupDns);
            }
        }

        return batch;
    }

    /**
     * Checked LDAP failures become a DirectorySyncFailureException. startProcessingAction does not
     * catch it, so it ends the sync of this base DN and of any later ones.
     */
    private List<LdapGroup> fetchGroupsWithoutMembersFromDirectory(final DirectoryConfiguration directoryConfiguration,
                                                                  final SyncDataAccumulator resultAccumulator,
                                                                  final List<String> groupIdentifiersInBatch,
                                                                  final String groupBaseSearchBaseDn, final SyncExecution syncExecution,
                                                                  final DirectorySyncQueryConfig directorySyncQueryConfig) {
        logger.info("Fetch groups from AD without members details");
        try {
            final List<LdapGroup> allGroupData = getGroupsWithoutMembersForIdentifiers(syncExecution, directoryConfiguration,
                    groupIdentifiersInBatch, groupBaseSearchBaseDn, directorySyncQueryConfig);

            // Validation gets the same batch accumulator that later feeds the model.
            validateLdapGroups(allGroupData, syncExecution, resultAccumulator, groupBaseSearchBaseDn);
            return allGroupData;
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            logger.error("Error occurred querying directory for groups.", e);
            throw new DirectorySyncFailureException(e.getMessage(), e);
        }
    }

    /**
     * The steps run in a fixed order: the name mapping is set on the query config before the
     * transform runs. The groups are then accumulated before convertGroupAttributes and the alert
     * check run. The model is built last, from the filled accumulator.
     */
    private WithAlerts<CanonicalDirectory> getModelFromDirectoryWithAlerts(final DirectoryConfiguration directoryConfiguration,
                                                                          final DirectorySyncQueryConfig directorySyncQueryConfig,
                                                                          final SyncDataAccumulator resultAccumulator,
                                                                          final List<LdapGroup> ldapGroups) {
        updateGroupQueryConfig(directorySyncQueryConfig, directoryConfiguration, ldapGroups);
        final List<Group> allGroupsToSync = getCanonicalGroupTransformer().transform(ldapGroups, directoryConfiguration);

        resultAccumulator.accumulateGroups(allGroupsToSync);
        convertGroupAttributes(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);
        accumulateAttributeAlert(directorySyncQueryConfig, resultAccumulator);
        return modelBuilderAction.buildModel(resultAccumulator);
    }

    /**
     * Sets the DN-to-mapped-name map on the shared group query config, so later steps see the map
     * from the most recent call.
     */
    private void updateGroupQueryConfig(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                        final DirectoryConfiguration directoryConfiguration,
                                        final List<LdapGroup> ldapGroups) {
        final Map<String, String> mapGroupDnToGroupName = mapGroupDnToGroupNameForLdapGroups(directoryConfiguration, ldapGroups);
        directorySyncQueryConfig.getGroupQueryConfig().setDistinguishedNameToMappedGroupName(mapGroupDnToGroupName);
    }

    /**
     * Fetches the nested groups from AD based on the given baseDN and parent group DNs, and queues their DNs
     * for processing.
     *
     * @param directorySyncQueryConfig     The configuration for the directory sync query
     * @param baseDN                       The base DN of the AD tree to search for nested groups
     * @param groupDnList                  The list of group DNs whose nested groups are searched for
     */
    private void fetchNestedGroupsFromAD(final DirectoryConfiguration directoryConfiguration,
                                         final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final String baseDN,
                                         final List<String> groupDnList,
                                         final Queue<String> nestedGroupsToProcessQueue,
                                         final Map<String, List<String>> mapGroupsDnToGroupsMemberOf) {

        // The page size equals the user/group batch size.
        LdapContextControls ldapContextControls = new LdapContextControls(syncBatchConfiguration.getUserGroupSyncMaxBatchSize());
        try {
            // The first page uses a paged results control with no cookie, marked critical.
            // PagedResultsControl's constructor can throw IOException, which is caught below.
            PagedResultsControl pagedResultsControl
                    = new PagedResultsControl(syncBatchConfiguration.getUserGroupSyncMaxBatchSize(), null, true);
            ldapContextControls.withPagedResultsControl(pagedResultsControl);

            // Each pass fetches one page. The same ldapContextControls instance is passed every
            // time, and the loop ends once the returned controls hold no paged results control.
            do {
                Pair<List<LdapGroup>, LdapContextControls> pairOfLdapGroupsAndLdapContextControls
                        = getPairOfLdapGroupsAndLdapContextControls(directoryConfiguration, baseDN, groupDnList, ldapContextControls);
                pagedResultsControl = pairOfLdapGroupsAndLdapContextControls.getRight().getPagedResultsControl();
                final List<LdapGroup> ldapGroups = pairOfLdapGroupsAndLdapContextControls.getLeft();
                updateGroupQueryConfig(directorySyncQueryConfig, directoryConfiguration, ldapGroups);
                // Every child DN on the page is added to the next-level queue in page order.
                pairOfLdapGroupsAndLdapContextControls.getLeft().stream()
                        .map(LdapObject::getDistinguishedName)
                        .forEach(nestedGroupsToProcessQueue::add);

                if (syncBatchConfiguration.isStoreGroupsMemberOfInDb()) {
                    //map parent group dn to nested groups dn
                    mapGroupsToGroupsMemberOf(ldapGroups, groupDnList, mapGroupsDnToGroupsMemberOf);
                }

            } while (pagedResultsControl != null);
        } catch (IOException e) {
            // Wrapping turns the checked IOException into an unchecked exception.
            throw new UnexpectedDataException(e);
        } finally {
            // The wrapped LDAP context is closed whether paging finished or failed.
            if (ldapContextControls.getWrappedLdapContext() != null) {
                ldapContextControls.getWrappedLdapContext().close();
            }
        }
    }

    /**
     * Builds lists of child DNs per parent DN from each child's memberOf values, keeping only
     * parents in the current batch. Example: with batch P1, P2 and a child X whose memberOf holds
     * P1 and Q, X is added to P1's list only. The lists grow across pages because the same map is
     * passed for every page.
     */
    private void mapGroupsToGroupsMemberOf(final List<LdapGroup> ldapGroups, final List<String> groupDnList,
                                           final Map<String, List<String>> mapGroupsDnToGroupsMemberOf) {
        if ((CollectionUtils.isEmpty(ldapGroups))) {
            return;
        }
        final Set<String> groupDnSet = new HashSet<>(groupDnList);
        for (LdapGroup ldapGroup : ldapGroups) {
            final String currentGroupDn = ldapGroup.getGroupDn();
            final Set<String> groupsMemberOf = ldapGroup.getAttribute(Const.GroupAttributeNames.memberOf.name());
            groupsMemberOf.stream()
                    .filter(groupDnSet::contains)
                    .forEach(groupDn -> mapGroupsDnToGroupsMemberOf
                            .computeIfAbsent(groupDn, k -> new ArrayList<>())
                            .add(currentGroupDn));
        }
    }

    /**
     * Thin wrapper that logs the page's group count.
     */
    private Pair<List<LdapGroup>, LdapContextControls> getPairOfLdapGroupsAndLdapContextControls(
            final DirectoryConfiguration directoryConfiguration,
            final String baseDn,
            final List<String> groupIdentifiersInBatch,
            final LdapContextControls ldapContextControls) {

        final Pair<List<LdapGroup>, LdapContextControls> allGroupsFromDirectory =
                fetchGroupsWithAlertsFromDirectoryAsync(directoryConfiguration, baseDn, groupIdentifiersInBatch, ldapContextControls);

        logger.info("Retrieved {} nested groups from AD.", allGroupsFromDirectory.getLeft().size());

        return allGroupsFromDirectory;

    }

    /**
     * Applies the same checked-exception wrapping as fetchGroupsWithoutMembersFromDirectory, here
     * for the nested group page query.
     */
    private Pair<List<LdapGroup>, LdapContextControls> fetchGroupsWithAlertsFromDirectoryAsync(
            final DirectoryConfiguration directoryConfiguration,
            final String baseDn,
            final List<String> groupsDn,
            final LdapContextControls ldapContextControls) {

        logger.info("Get nested group in batches: Starting to pull data from the AD with paged controls.");
        try {
            return getPagedNestedGroupsForGroupsDn(directoryConfiguration, baseDn, groupsDn, ldapContextControls);
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            logger.error("Error occurred querying AD for getting nested groups.", e);
            throw new DirectorySyncFailureException(e.getMessage(), e);
        }

    }


}
