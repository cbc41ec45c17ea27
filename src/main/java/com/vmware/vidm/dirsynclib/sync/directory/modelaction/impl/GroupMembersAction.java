/*
 * Synchronizes LDAP group memberships in pages. For each selected domain, it reads the chosen
 * groups from the directory once, then pages through the users who are members of those groups.
 * Each page becomes a canonical directory model, which is compared with the matching users and
 * groups read from the database; the resulting action plan is executed and stored against the sync
 * execution. The groups come either from the query configuration or, when nested group members are
 * fetched, from the group sync records already stored for this execution. Paging state travels in
 * an LdapContextControls object that each directory call returns and the next call reuses.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;
import com.vmware.vidm.dirsynclib.gateway.models.DirectoryGroupsSync;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.Alert;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.ldap.PagedResultsControl;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The batch flow lives here. Concrete subclasses supply the user and group directory services, the
 * two transformers and the attribute conversion declared abstract at the end.
 */
@Component
public abstract class GroupMembersAction extends AbstractLdapDirectoryBatchSyncAction {

    private static final Logger logger = LoggerFactory.getLogger(GroupMembersAction.class);
    /**
     * Builds the canonical directory model from a filled page accumulator at the end of
     * getModelFromDirectoryWithAlerts.
     */
    private final ModelBuilderActionImpl modelBuilderAction;
    /**
     * Its user-group sync max batch size is used as both the LdapContextControls batch size and
     * the page size requested through PagedResultsControl.
     */
    protected final SyncBatchConfiguration syncBatchConfiguration;

    /**
     * Five of the collaborators go to the parent class. The model builder and the batch
     * configuration are kept here for the paging loop.
     */
    @Autowired
    protected GroupMembersAction(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                              final DirectorySyncPushEngine directorySyncPushEngine,
                              final DirectorySyncDiffer directorySyncDiffer,
                              final ModelBuilderActionImpl modelBuilderAction,
                              final SyncBatchConfiguration syncBatchConfiguration,
                              final SyncExecutionStoringService syncExecutionStoringService,
                              final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations,
            directorySyncPushEngine,
            directorySyncDiffer,
            syncExecutionStoringService,
            directorySwitchProvisioningHandler);
        this.modelBuilderAction = modelBuilderAction;
        this.syncBatchConfiguration = syncBatchConfiguration;
    }

    @Override
    protected void startProcessingAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final DirectoryConfiguration directoryConfiguration,
                                         final SyncExecution syncExecution) {
        logger.info("Start batched Group Membership Action for directoryId {} and tenantId {}",
            syncExecution.getLdapDirectoryConfigurationId(),
            syncExecution.getTenantId());
        // This one flag decides two things: where the group list comes from, and which group query
        // runs against the directory.
        boolean fetchNestedGroupMembers = directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers();

        Map<String, LdapIdentityGroup> identityGroupInfo;
        if (fetchNestedGroupMembers) {
            identityGroupInfo = loadNestedGroupsForSyncing(syncExecution);
        } else {
            identityGroupInfo = directorySyncQueryConfig.getGroupQueryConfig().getIdentityGroupInfo();
        }
        // The DNs pass through a HashSet before grouping by domain, so a DN listed twice is
        // processed only once. Domains outside the selected domain names are dropped by the filter
        // call.
        List<String> groupDns = getGroupDnsFromLdapIdentityGroup(identityGroupInfo.values());

        final Map<String, List<String>> domainDnToGroupDns = getFilteredDomainDnToGroupDnsForSelectedDomains(
            new HashSet<>(groupDns), directoryConfiguration, directorySyncQueryConfig.getSelectedDomainNames());
        for (Map.Entry<String, List<String>> domainDnToGroupDnsEntry : domainDnToGroupDns.entrySet()) {
            List<String> groupsDistinguishedNamesList = domainDnToGroupDnsEntry.getValue();
            // skip processing Group Members if no group configured for base DN
            if (CollectionUtils.isEmpty(groupsDistinguishedNamesList)) {
                logger.warn("No selected groups for base DN {}. Skip processing for LDAP batch sync group members",
                        domainDnToGroupDnsEntry.getKey());
                continue;
            }

            // Groups are read from the directory once per domain, before paging starts. The
            // returned accumulator, which also holds any group query alerts, is reused for every
            // user page of that domain.
            final SyncDataAccumulator resultGroupAccumulator = getSyncDataAccumulatorForGroupsFromAd(directoryConfiguration,
                    domainDnToGroupDnsEntry.getKey(), groupsDistinguishedNamesList, fetchNestedGroupMembers);
            // The page loop for one domain completes, including storing its action plans, before
            // the next domain starts.
            syncMembershipsInBatches(directorySyncQueryConfig, directoryConfiguration, syncExecution, resultGroupAccumulator,
                    domainDnToGroupDnsEntry.getKey(), groupsDistinguishedNamesList);
        }
    }

    /**
     * Rebuilds the identity group map from the group sync records stored for this directory and
     * sync execution. Entries are keyed by base DN, and each holds one mapped group entry per
     * record, always flagged true.
     */
    protected Map<String, LdapIdentityGroup> loadNestedGroupsForSyncing(SyncExecution syncExecution) {
        Map<String, LdapIdentityGroup> identityGroupInfo = new HashMap<>();

        // join blocks until the stored records are available. A failed lookup surfaces here as an
        // exception and stops the whole action.
        List<DirectoryGroupsSync> allSyncedGroups = getUserGroupDirectorySyncOperations()
                .getDirectoryGroupsSyncXrefByDirectoryIdAndSyncId(
                        syncExecution.getLdapDirectoryConfigurationId(),
                        syncExecution.getId()).join();

        for (DirectoryGroupsSync allSyncedGroup : allSyncedGroups) {
            String groupBaseDn = allSyncedGroup.getBaseDn();
            // For example, two records with base DN B and group DNs G1 and G2 produce a single
            // entry for B whose list holds G1 then G2.
            if (identityGroupInfo.containsKey(groupBaseDn)) {
                identityGroupInfo.get(groupBaseDn).getMappedGroupData()
                        .add(new LdapMappedGroupData(new LdapMappedGroup(
                                allSyncedGroup.getGroupName(),
                                allSyncedGroup.getGroupDn(),
                                allSyncedGroup.getGroupExternalId(),
                                allSyncedGroup.getBaseDn()
                        ), true));
            } else {
                LdapIdentityGroup identityGroup = new LdapIdentityGroup();
                // A mutable ArrayList is created so that later records with the same base DN can
                // be appended through the branch above.
                List<LdapMappedGroupData> list = new ArrayList<>();
                list.add(new LdapMappedGroupData(new LdapMappedGroup(
                        allSyncedGroup.getGroupName(),
                        allSyncedGroup.getGroupDn(),
                        allSyncedGroup.getGroupExternalId(),
                        allSyncedGroup.getBaseDn()
                        ), true));
                identityGroup.setMappedGroupData(list);
                identityGroupInfo.put(groupBaseDn, identityGroup);
            }
        }
        return identityGroupInfo;
    }

    /**
     * Pages through the members of the given groups in one domain. Each page is fetched, diffed
     * against the database and executed before the next page is requested.
     */
    protected void syncMembershipsInBatches(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                            final DirectoryConfiguration directoryConfiguration,
                                            final SyncExecution syncExecution,
                                            final SyncDataAccumulator resultGroupAccumulator,
                                            final String groupBaseDn,
                                            final List<String> groupsDistinguishedNamesList) {
        // The external IDs of this domain's groups serve two purposes: they strip group objects
        // out of each page's user list, and they select the group sync records for the database
        // lookup.
        final List<String> groupsExternalIdentifiersList = resultGroupAccumulator.getGroups()
            .stream()
            .map(CanonicalObject::getExternalId)
            .collect(Collectors.toList());
        LdapContextControls ldapContextControls = new LdapContextControls(syncBatchConfiguration.getUserGroupSyncMaxBatchSize());
        try {
            // The first page starts with a null cookie. Marking the control critical means an LDAP
            // server that cannot honour paging must fail the search rather than ignore the
            // control.
            PagedResultsControl pagedResultsControl =
                new PagedResultsControl(syncBatchConfiguration.getUserGroupSyncMaxBatchSize(), null, true);
            ldapContextControls.withPagedResultsControl(pagedResultsControl);
            // The body always runs at least once, so one page is processed even when the directory
            // returns no further paging state.
            do {
                // A fresh accumulator per page keeps users from earlier pages out of this page's
                // model. Groups and their alerts are merged in again from the shared group
                // accumulator.
                final SyncDataAccumulator resultAccumulator = new SyncDataAccumulator();
                final Pair<WithAlerts<CanonicalDirectory>, LdapContextControls> modelFromDirectoryWithAlertsPair =
                    getModelFromDirectoryWithAlerts(directoryConfiguration, directorySyncQueryConfig.withGroupSearchBaseDn(
                            groupBaseDn),
                        groupsDistinguishedNamesList, ldapContextControls,
                        resultGroupAccumulator, resultAccumulator);

                // Runs right after the page is read, before the database comparison. It works on
                // the same page accumulator that the model was built from.
                updateUsersIfProvisioningChangeCompleted(syncExecution, resultAccumulator, directorySyncQueryConfig);

                // Taken from the controls returned by the user fetch. When this is null, the loop
                // ends after the current page is fully processed.
                pagedResultsControl = modelFromDirectoryWithAlertsPair.getRight().getPagedResultsControl();

                final WithAlerts<CanonicalDirectory> modelFromDirectoryWithAlerts = modelFromDirectoryWithAlertsPair.getLeft();

                // The page model holds both users and groups. For objects U1, U2 and G1, where
                // G1's external ID is a group ID, this keeps only U1 and U2.
                final List<String> externalUserIdentifiersForCurrentBatch = modelFromDirectoryWithAlerts.getPayload()
                    .getDirectoryObjects()
                    .stream()
                    .map(CanonicalObject::getExternalId)
                    .filter(externalId -> !groupsExternalIdentifiersList.contains(externalId))
                    .collect(Collectors.toList());
                final CanonicalDirectory databaseCanonicalDirectory = getDatabaseCanonicalDirectory(
                    syncExecution.getTenantId(), syncExecution.getLdapDirectoryConfigurationId().toString(),
                    externalUserIdentifiersForCurrentBatch,
                    getDirectoryGroupsSyncXrefByGroupsExternalIdentifiers(syncExecution.getLdapDirectoryConfigurationId(),
                        groupsExternalIdentifiersList));
                // Runs on the database snapshot before it is diffed, so the action plan is
                // computed from the cleaned data.
                clearInvalidExternalIdsFromGroups(databaseCanonicalDirectory);
                // Records the users seen in this page under the current sync execution ID.
                saveDirectoryUsersSyncXref(syncExecution.getLdapDirectoryConfigurationId(), externalUserIdentifiersForCurrentBatch,
                    syncExecution.getId());
                // Diffs the database snapshot against the directory page model and executes the
                // plan. The returned alerts are stored below for this page.
                final WithAlerts<SyncActionPlan> executedSyncActionPlanWithAlerts = executeActionPlan(
                    syncExecution.getTenantId(),
                    syncExecution.getLdapDirectoryConfigurationId().toString(),
                    databaseCanonicalDirectory, modelFromDirectoryWithAlerts, syncExecution);

                storeExecutedSyncActionPlanWithAlerts(syncExecution, executedSyncActionPlanWithAlerts);
            } while (pagedResultsControl != null);
        } catch (IOException e) {
            // The checked IOException, which the PagedResultsControl constructor declares, is
            // rethrown unchecked as UnexpectedDataException.
            throw new UnexpectedDataException(e);
        } finally {
            // Runs on both normal completion and exceptions. The null check covers a failure
            // before any directory context was wrapped.
            if (ldapContextControls.getWrappedLdapContext() != null) {
                ldapContextControls.getWrappedLdapContext().close();
            }
        }
    }


    /**
     * Two-argument-shorter overload that always uses the non-nested group query.
     */
    @NotNull
    protected SyncDataAccumulator getSyncDataAccumulatorForGroupsFromAd(DirectoryConfiguration directoryConfiguration,
                                                                        String groupBaseDn, List<String> groupIdentifiers) {
        return getSyncDataAccumulatorForGroupsFromAd(directoryConfiguration, groupBaseDn, groupIdentifiers, false);
    }

    /**
     * Fetches the groups by identifier under the base DN and transforms them to canonical groups.
     * Returns them in a new accumulator together with any group query alert.
     */
    @NotNull
    protected SyncDataAccumulator getSyncDataAccumulatorForGroupsFromAd(DirectoryConfiguration directoryConfiguration,
                                                                        String groupBaseDn, List<String> groupIdentifiers,
                                                                        boolean fetchNestedGroupMembers) {
        final SyncDataAccumulator resultGroupAccumulator = new SyncDataAccumulator();
        final List<LdapGroup> allGroupsFromDirectory = fetchGroupsWithAlertsFromDirectoryAsync(directoryConfiguration,
                groupBaseDn, groupIdentifiers, resultGroupAccumulator, fetchNestedGroupMembers);
        // The transformer can return fewer groups than were fetched. The log line reports both
        // counts so the difference is visible.
        final List<Group> allGroupsToSync = getCanonicalGroupTransformer()
                .transform(allGroupsFromDirectory, directoryConfiguration);
        logger.info("Retrieved {} groups from AD. {} groups to be synced after transformation",
                allGroupsFromDirectory.size(), allGroupsToSync.size());
        resultGroupAccumulator.accumulateGroups(allGroupsToSync);
        return resultGroupAccumulator;
    }

    /**
     * Builds one page's model. It fetches the next page of member users, transforms them, combines
     * them with the domain's groups, and populates memberships. It then converts attributes and
     * builds the canonical model.
     */
    protected Pair<WithAlerts<CanonicalDirectory>, LdapContextControls> getModelFromDirectoryWithAlerts(
        DirectoryConfiguration directoryConfiguration,
        DirectorySyncQueryConfig directorySyncQueryConfig,
        List<String> groupIdentifiers,
        LdapContextControls ldapContextControls,
        SyncDataAccumulator resultGroupAccumulator, SyncDataAccumulator resultAccumulator) {
        final Pair<List<LdapUser>, LdapContextControls> allUsersFromGroupsFromDirectoryPair =
            fetchUsersFromGroupsFromDirectoryAsync(directoryConfiguration, directorySyncQueryConfig.getGroupSearchBaseDn(),
                groupIdentifiers, ldapContextControls);
        final List<LdapUser> allUsersFromGroupsFromDirectory = allUsersFromGroupsFromDirectoryPair.getLeft();
        // Validation runs before transformation, so a user without an external ID aborts the page
        // with an exception instead of being filtered out.
        validateAndThrowIfExternalIdIsEmptyForLdapUsers(allUsersFromGroupsFromDirectory);
        final List<User> allUsersFromGroupsToSync = getCanonicalUserTransformer()
            .filterAndTransform(allUsersFromGroupsFromDirectory, directorySyncQueryConfig, directoryConfiguration);
        logger.info("Retrieved {} users from AD. {} users to be synced after transformation",
            allUsersFromGroupsFromDirectory.size(), allUsersFromGroupsToSync.size());
        resultAccumulator.accumulateUsers(allUsersFromGroupsToSync);
        // Groups and their alerts are copied into every page's accumulator. This lets each page
        // model contain the groups its memberships refer to.
        resultAccumulator.accumulateGroups(resultGroupAccumulator.getGroups());
        resultAccumulator.accumulateAlerts(resultGroupAccumulator.getAlerts());

        // Second pass. Build the graph of memberships.
        logger.info("Starting to process memberships...");
        // When nested members are fetched, the DNs of all groups read for this domain are added to
        // both the groups-only and members-only identifier collections of the group query config.
        // This happens on every page, before memberships are populated.
        if (directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers()) {
            logger.info("Adding additional groups DNs for processing of memberships.");
            directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchGroupsOnly()
                    .addAll(resultGroupAccumulator.getGroups().stream().map(Group::getDistinguishedName).toList());
            directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchMembersOnly()
                    .addAll(resultGroupAccumulator.getGroups().stream().map(Group::getDistinguishedName).toList());
        }
        // building user-group membership and group-group membership in case of a nested group
        LdapGraphDataMembershipPopulatorByUserMembers graphDataMembershipPopulatorByUserMembers =
                new LdapGraphDataMembershipPopulatorByUserMembers(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);
        // Group-to-group memberships are processed before user-to-group memberships, both on the
        // same page accumulator.
        graphDataMembershipPopulatorByUserMembers.processGroupGroupMemberships();
        graphDataMembershipPopulatorByUserMembers.processUserGroupMemberships();

        logMemberships(resultAccumulator);

        logger.info("Finished the processing of memberships.");
        // Attribute conversion runs after memberships are populated, and the attribute alert step
        // follows it. Both act on the same accumulator used to build the model.
        convertAttributes(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);
        accumulateAttributeAlert(directorySyncQueryConfig, resultAccumulator);
        // The right element is the controls returned by the user fetch. Its paged results control
        // drives the next loop iteration.
        return Pair.of(modelBuilderAction.buildModel(resultAccumulator), allUsersFromGroupsFromDirectoryPair.getRight());
    }

    /**
     * Fetches the next page of users belonging to the given groups, using and returning the paging
     * controls. Any of the four checked exceptions is rethrown as DirectorySyncFailureException,
     * with the caught exception as its cause.
     */
    protected Pair<List<LdapUser>, LdapContextControls> fetchUsersFromGroupsFromDirectoryAsync(
        final DirectoryConfiguration directoryConfiguration,
        final String groupBaseDistinguishedName, final List<String> groupIdentifiers, final
        LdapContextControls ldapContextControls) {
        logger.info("Sync in batches: Starting to pull data from the AD with paged controls.");
        try {
            return getDynamicUserService().getUsersMembersOfGroupIdentifiers(directoryConfiguration, groupBaseDistinguishedName,
                groupIdentifiers, ldapContextControls);
        } catch (DirectoryConnectionException | QueryException | AuthenticationException | IOException e) {
            logger.error("Error occurred querying directory for groups.", e);
            throw new DirectorySyncFailureException(e.getMessage(), e);
        }
    }

    /**
     * Selects the memberOf-returning group query when nested members are fetched, and the plain
     * one otherwise; neither returns group members. The connection, query and authentication
     * exceptions are rethrown as DirectorySyncFailureException.
     */
    protected List<LdapGroup> fetchGroupsWithAlertsFromDirectoryAsync(final DirectoryConfiguration directoryConfiguration,
                                                                      final String groupBaseSearchDn,
                                                                      final List<String> groupIdentifiers,
                                                                      final SyncDataAccumulator resultAccumulator,
                                                                      boolean fetchNestedGroupMembers) {
        try {
            List<LdapGroup> allGroupData;
            if (fetchNestedGroupMembers) {
                allGroupData = getDynamicGroupService().
                        getGroupsWithMemberOfWithoutMembersForIdentifiers(directoryConfiguration,
                        groupBaseSearchDn, groupIdentifiers);
            } else {
                allGroupData = getDynamicGroupService().
                        getGroupsWithoutMembersForIdentifiers(directoryConfiguration,
                        groupBaseSearchDn, groupIdentifiers);
            }
            // An empty or null result does not stop the sync. It adds a groupQueryFailed alert
            // carrying the base DN, and the alert later reaches every page model through the group
            // accumulator.
            if (CollectionUtils.isEmpty(allGroupData)) {
                resultAccumulator.accumulateAlert(new Alert(
                    Alert.Type.groupQueryFailed,
                    "dirsync.directoryObjectNotFound",
                    groupBaseSearchDn));
            }
            validateAndThrowIfExternalIdIsEmptyForLdapGroups(allGroupData);
            return allGroupData;
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            logger.error("Error occurred querying directory for groups.", e);
            // The new exception is chained to the caught exception's own cause, and takes its
            // message from the caught exception.
            throw new DirectorySyncFailureException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Always logs the page's user and group counts. Only at debug level does it also list each
     * group's members.
     */
    private void logMemberships(final SyncDataAccumulator resultAccumulator) {
        logger.info("Total number of users {} and groups {} from directory batch before validation ",
            resultAccumulator.getUsers().size(), resultAccumulator.getGroups().size());
        if (logger.isDebugEnabled()) {
            // If two users share an external ID, the later one wins, because put overwrites.
            Map<String, User> externalIdToUser = new HashMap<>();
            for (User user : resultAccumulator.getUsers()) {
                externalIdToUser.put(user.getExternalId(), user);
            }

            for (Group group : resultAccumulator.getGroups()) {
                logger.debug("Group {} contains members {} ", group.getDistinguishedName(),
                            group.getMemberExternalIds().keySet().stream()
                                .map(memberExternalId -> externalIdToUser.containsKey(memberExternalId)
                                    ? externalIdToUser.get(memberExternalId).getDistinguishedName() : memberExternalId)
                                .collect(Collectors.toList()));
            }
        }
    }

    /**
     * Builds the database side of the diff for one page: the page's users by external ID, then the
     * domain's groups with memberships, both scoped to the tenant and directory.
     */
    protected CanonicalDirectory getDatabaseCanonicalDirectory(final String tenantId, final String directoryId,
                                                               final List<String> externalUserIdentifiersForCurrentBatch,
                                                               final List<String> externalIdentifiersOfGroups) {
        final CanonicalDirectory databaseCanonicalDirectory = new CanonicalDirectory();
        logger.info("Batched membership sync: Fetching users from the database for tenant ({}) and directoryId ({})...",
            tenantId, directoryId);
        long startTime = System.currentTimeMillis();
        databaseCanonicalDirectory.addUsers(getUsersByTenantIdAndDirectoryIdAndExternalIds(tenantId, directoryId, false,
            externalUserIdentifiersForCurrentBatch));
        logger.info("Batched membership sync: Finished fetching users from the database. "
            + "Elapsed time: {} second(s).", (System.currentTimeMillis() - startTime) / 1000);

        logger.info("Batched membership sync: Fetching groups with memberships for tenant ({}) and directoryId ({})...",
            tenantId, directoryId);
        startTime = System.currentTimeMillis();
        // The group lookup receives the page's user IDs and the directory that already holds the
        // users loaded above, so users must be added first.
        databaseCanonicalDirectory.addGroups(getGroupsByExternalIds(tenantId, directoryId, externalIdentifiersOfGroups,
            externalUserIdentifiersForCurrentBatch, databaseCanonicalDirectory));
        logger.info("Batched membership sync: Finished fetching groups with memberships from the database. "
            + "Elapsed time: {} second(s).", (System.currentTimeMillis() - startTime) / 1000);
        return databaseCanonicalDirectory;
    }

    /**
     * Service used to page through users who are members of the given groups.
     */
    protected abstract LdapDynamicUserService getDynamicUserService();

    protected abstract CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer();

    /**
     * Service used to read groups by identifier, with or without memberOf data.
     */
    protected abstract LdapDynamicGroupService getDynamicGroupService();

    protected abstract CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer();

    /**
     * Converts attributes in the page accumulator after memberships are populated and before the
     * model is built.
     */
    protected abstract void convertAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                              final SyncDataAccumulator resultAccumulator,
                                              final DirectoryConfiguration directoryConfiguration);
}
