/*
 * Drives a batch sync between an LDAP directory and the service, with the actual flow supplied by
 * subclasses through startProcessingAction, which doAction calls. The helpers cover each stage.
 * They validate the group and user lists read from the directory, run attribute validators that
 * add alerts to a SyncDataAccumulator, and update groups or users after a provisioning switch.
 * They also record per-sync user and group cross-references. syncGroups ties the group stages
 * together: it loads the matching groups from the service, saves group cross-references, diffs the
 * directory model against the service model, pushes the resulting plan and stores it with the
 * directory alerts. No mutable state is kept; the injected collaborators are shared by all calls.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.exception.DirectoryConfigurationInvalidAttributesException;
import com.vmware.vidm.dirsynclib.exception.DirectoryConfigurationProvisioningNotCompletedException;
import com.vmware.vidm.dirsynclib.gateway.models.DirectoryGroupsSync;
import com.vmware.vidm.dirsynclib.gateway.models.DirectoryUsersSync;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.Alert;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.LdapDirectoryDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.validators.GroupAttributeValidatorFilter;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.validators.UserAttributeValidatorFilter;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.dirsynclib.utils.JsonParserUtils;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapMappedGroupData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Abstract class for ldap sync strategy implementation.
 * <p>1. Retrieve the users objects and group objects from remote AD.</p>
 * <p>2. Retrieve the users and groups from Service.</p>
 * <p>3. Run a differ against them.</p>
 */
public abstract class AbstractLdapDirectoryBatchSyncAction extends AbstractModelAction
        implements LdapDirectoryDataAction {
    private static final Logger logger = LoggerFactory.getLogger(AbstractLdapDirectoryBatchSyncAction.class);

    /**
     * Log templates for failed cross-reference saves: the first placeholder takes the external id
     * and the second takes the caught exception.
     */
    private static final String FAILED_TO_SAVE_GROUP_XREF_ERROR_MSG =
            "Failed to save group with groupExternalId {}. The error is: {}";
    private static final String FAILED_TO_SAVE_USER_XREF_ERROR_MSG =
            "Failed to save user with userExternalId {}. The error is: {}";

    /**
     * Gateway for cross-reference saves and DN lookups. Each call returns a future that the
     * methods below wait on with get() or join().
     */
    private final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations;
    protected final DirectorySyncPushEngine directorySyncPushEngine;
    private final DirectorySyncDiffer directorySyncDiffer;
    protected final SyncExecutionStoringService syncExecutionStoringService;
    /**
     * Wraps the provisioning-switch check whose callbacks update groups or users in
     * updateGroupsIfProvisioningChangeCompleted and updateUsersIfProvisioningChangeCompleted.
     */
    protected final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler;

    /**
     * Constructor injection. Every collaborator is stored as-is and used by the helper methods
     * without further checks.
     */
    @Autowired
    protected AbstractLdapDirectoryBatchSyncAction(final UserGroupDirectorySyncOperations
                                                           userGroupDirectorySyncOperations,
                                                   final DirectorySyncPushEngine
                                                           directorySyncPushEngine,
                                                   final DirectorySyncDiffer directorySyncDiffer,
                                                   final SyncExecutionStoringService
                                                           syncExecutionStoringService,
                                                   final DirectorySwitchProvisioningHandler
                                                           directorySwitchProvisioningHandler) {
        this.userGroupDirectorySyncOperations = userGroupDirectorySyncOperations;
        this.directorySyncPushEngine = directorySyncPushEngine;
        this.directorySyncDiffer = directorySyncDiffer;
        this.syncExecutionStoringService = syncExecutionStoringService;
        this.directorySwitchProvisioningHandler = directorySwitchProvisioningHandler;

    }

    /**
     * Entry point that hands the whole sync to the subclass strategy unchanged.
     */
    @Override
    public void doAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                         final DirectoryConfiguration directoryConfiguration, final SyncExecution syncExecution) {
        startProcessingAction(directorySyncQueryConfig, directoryConfiguration, syncExecution);

    }

    /**
     * Subclass hook that carries out the full sync for one execution, using the protected helpers
     * in this class.
     */
    protected abstract void startProcessingAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                                  final DirectoryConfiguration directoryConfiguration,
                                                  SyncExecution syncExecution);

    /**
     * Execute action plan.
     *
     * @param tenantId                    The tenantId.
     * @param directoryId                 The directory id.
     * @param modelFromService            The model from service.
     * @param modelFromDirectoryWithAlerts The model from directory.
     * @param syncExecution               The sync execution instance.
     * @return The executed sync action plan with the directory alerts.
     */
    protected WithAlerts<SyncActionPlan> executeActionPlan(final String tenantId, final String directoryId,
                                                           final CanonicalDirectory modelFromService,
                                                           final WithAlerts<CanonicalDirectory>
                                                                   modelFromDirectoryWithAlerts,
                                                           final SyncExecution syncExecution) {
        // Computes the plan from the directory payload and the service model, pushes it, and
        // returns that same plan object. The alerts attached to the result are the ones that came
        // with the directory model, not anything produced by the push.
        logger.info("Start processing sync action plan and execute push operation");
        //run the differ to compute the action plan to sync service with AD.
        SyncActionPlan syncActionPlan = logDirectoryDataAndComputeDifference(modelFromService,
                modelFromDirectoryWithAlerts.getPayload());
        // The push runs before the plan is returned, so callers that store the result see the plan
        // that was handed to the push engine.
        directorySyncPushEngine.push(tenantId, directoryId, syncActionPlan, false, syncExecution);


        return new WithAlerts<>(syncActionPlan, modelFromDirectoryWithAlerts.getAlerts());
    }

    protected void storeExecutedSyncActionPlanWithAlerts(SyncExecution syncExecution,
                                                    WithAlerts<SyncActionPlan> executedSyncActionPlanWithAlerts) {
        syncExecutionStoringService.storeExecutedSyncActionPlanWithAlerts(syncExecution,
                executedSyncActionPlanWithAlerts);
    }


    /**
     * Logs counts at info level and external ids at debug level for both sides, then asks the
     * differ for the plan.
     */
    private SyncActionPlan logDirectoryDataAndComputeDifference(CanonicalDirectory modelFromService,
                                                                CanonicalDirectory modelFromAD) {
        logger.info("Retrieved {} objects from Service and {} from AD to perform diff",
                modelFromService.size(), modelFromAD.size());
        logger.debug("Retrieved objects from Service to perform diff : {}", modelFromService.getDirectoryObjects()
                .stream().map(CanonicalObject::getExternalId).collect(Collectors.toList()));
        logger.debug("Retrieved objects from AD to perform diff : {}", modelFromAD.getDirectoryObjects()
                .stream().map(CanonicalObject::getExternalId).collect(Collectors.toList()));
        // Argument order matters: the directory model is passed first and the service model
        // second, so the differ treats the directory as the side whose state the service is
        // brought to.
        SyncActionPlan syncActionPlan = directorySyncDiffer.getSyncActionPlan(modelFromAD, modelFromService);
        logger.info("{} objects to sync after performing diff",
                syncActionPlan.getObjectSyncActions().size());
        logger.debug("Objects to be synced after performing diff : {}", syncActionPlan.getObjectSyncActions()
                .stream().map(ObjectSyncAction::toString).collect(Collectors.toList()));
        return syncActionPlan;
    }

    /**
     * Saves one user cross-reference per external id, one at a time, waiting on each save before
     * starting the next. A failed or interrupted save is logged and the loop moves on to the
     * remaining ids, so one bad id does not stop the rest. An empty list saves nothing.
     */
    protected void saveDirectoryUsersSyncXref(final UUID directoryId, final List<String> userExternalIds,
                                              final UUID syncId) {
        for (String userExternalId : userExternalIds) {
            try {
                userGroupDirectorySyncOperations.saveDirectoryUsersSyncXref(
                        buildDirectoryUsersSyncXref(directoryId, userExternalId, syncId)).get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that was cleared when InterruptedException was
                // thrown, so code further up can still see the interruption.
                Thread.currentThread().interrupt();
                logger.error(FAILED_TO_SAVE_USER_XREF_ERROR_MSG, userExternalId, e);
            } catch (ExecutionException e) {
                logger.error(FAILED_TO_SAVE_USER_XREF_ERROR_MSG, userExternalId, e);
            }
        }
    }

    /**
     * Returns the member list for the DN serialized by JsonParserUtils, or null when the map has
     * no entry for that DN. For example, with the map {"cn=g1": ["cn=a", "cn=b"]}, the DN "cn=g1"
     * yields the serialized two-element list and "cn=g2" yields null.
     */
    private String getGroupMembers(final Map<String, List<String>> mapGroupsDnToGroupsMemberOf,
                                   final String groupDn) {
        if (mapGroupsDnToGroupsMemberOf.containsKey(groupDn)) {
            return JsonParserUtils.writeObjectAsJsonString(mapGroupsDnToGroupsMemberOf.get(groupDn));
        } else {
            return null;
        }
    }

    /**
     * Get the group dns.
     *
     * @param directoryId The directory id.
     * @param baseDn the base dn.
     * @param groupsDn the group dns.
     * @return the group dns.
     */
    protected List<String> getGroupsDn(final UUID directoryId, final String baseDn, final List<String> groupsDn) {
        // join blocks until the lookup finishes. A failed lookup is not caught here and surfaces
        // to the caller as an unchecked exception.
        return userGroupDirectorySyncOperations.getGroupsDn(directoryId,
                baseDn, groupsDn).join();
    }

    private DirectoryUsersSync buildDirectoryUsersSyncXref(final UUID directoryId,
                                                           String userExternalId, final UUID syncId) {
        return new DirectoryUsersSync(directoryId, userExternalId, syncId);
    }

    /**
     * Expects groupsDnsExternalIds to map each group DN to its external id. Each entry is saved
     * and awaited in turn. A group whose DN is missing from dnsToGroupNames is saved with an empty
     * name. Failed saves produce null, which is filtered out, so the returned list holds only the
     * saves that succeeded. For example, three entries with one ExecutionException return two
     * records.
     */
    protected List<DirectoryGroupsSync> saveDirectoryGroupsSyncXref(final UUID directoryId,
                                                                    final Map<String, String> groupsDnsExternalIds,
                                                                    final Map<String, String> dnsToGroupNames,
                                                                    UUID syncExecutionId, String baseDn,
                                                                    final Map<String, List<String>> mapGroupsDnToGroupsMemberOf) {
        return groupsDnsExternalIds.entrySet()
                .stream()
                .map(groupEntry -> {
                    String groupExternalId = groupEntry.getValue();
                    try {
                        return userGroupDirectorySyncOperations.saveDirectoryGroupsSyncXref(
                                                buildDirectoryGroupsSyncXref(directoryId, groupExternalId,
                                                        groupEntry.getKey(), dnsToGroupNames.getOrDefault(groupEntry.getKey(), ""), syncExecutionId, baseDn, mapGroupsDnToGroupsMemberOf)).get();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, then falls through to return null so this
                        // group is dropped from the result.
                        Thread.currentThread().interrupt();
                        logger.error(FAILED_TO_SAVE_GROUP_XREF_ERROR_MSG, groupExternalId, e);
                    } catch (ExecutionException e) {
                        logger.error(FAILED_TO_SAVE_GROUP_XREF_ERROR_MSG, groupExternalId, e);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    protected List<String> getDirectoryGroupsSyncXrefByGroupsExternalIdentifiers(final UUID directoryId,
                                                                                 final List<String>
                                                                                 groupsExternalIdentifiers) {
        // Blocks on the lookup with join. Any failure propagates to the caller unchecked.
        return userGroupDirectorySyncOperations.getDirectoryGroupsSyncXrefByExternalId(directoryId,
                groupsExternalIdentifiers).join();
    }

    private DirectoryGroupsSync buildDirectoryGroupsSyncXref(final UUID directoryId, String groupExternalId,
                                                             String groupDn, String groupName, UUID syncId, String baseDn,
                                                             Map<String, List<String>> mapGroupsDnToGroupsMemberOf) {
        // The members field is the JSON member list from getGroupMembers, or null when the group
        // DN has no entry in the membership map.
        return new DirectoryGroupsSync(directoryId, groupExternalId, groupDn, groupName, syncId,
                baseDn, getGroupMembers(mapGroupsDnToGroupsMemberOf, groupDn));
    }

    /**
     * Validate users and groups attributes and accumulate alerts.
     * @param directorySyncQueryConfig The directory sync query config.
     * @param resultAccumulator The result accumulator.
     */
    protected void accumulateAttributeAlert(DirectorySyncQueryConfig directorySyncQueryConfig,
                                            SyncDataAccumulator resultAccumulator) {
        // Groups are validated before users. After each validator runs, its alerts are copied into
        // the accumulator.
        logger.info("Started alerts generation for users and groups");
        GroupAttributeValidatorFilter groupAttributeValidatorFilter = new GroupAttributeValidatorFilter(
                directorySyncQueryConfig.getGroupQueryConfig().getGroupAttributeMappings());
        groupAttributeValidatorFilter.filterAndAccumulateAlerts(resultAccumulator.getGroups());
        resultAccumulator.accumulateAlerts(groupAttributeValidatorFilter.getAccumulatedAlerts());

        UserAttributeValidatorFilter userAttributeValidatorFilter = new UserAttributeValidatorFilter(
                directorySyncQueryConfig.getUserQueryConfig().getUserAttributeMappings());
        userAttributeValidatorFilter.filterAndAccumulateAlerts(
                resultAccumulator.getUsers());
        resultAccumulator.accumulateAlerts(userAttributeValidatorFilter.getAccumulatedAlerts());

        // Reads every alert held by the accumulator at this point, including any added before this
        // method ran, not only those from the two validators.
        if (!CollectionUtils.isEmpty(resultAccumulator.getAlerts())) {
            List<String> alertMessage = resultAccumulator.getAlerts().stream().map(Alert::getMessageKey)
                    .collect(Collectors.toList());
            List<String[]> keyArgs = resultAccumulator.getAlerts().stream().map(Alert::getKeyArgs).collect(
                    Collectors.toList());
            logger.warn("Finished alerts generation for users and groups with message {} and keyArgs {}",
                    String.join(",", alertMessage), keyArgs);
        }
    }

    /**
     * Sync groups.
     * @param modelFromDirectoryWithAlerts The model from directory.
     * @param syncExecution The sync execution instance.
     * @param dnsToExternalIds The dns to external ids.
     * @param dnsToGroupNames The dns to group names.
     * @param groupSearchBaseDn groups Dn under which to search for groups.
     * @param mapGroupsDnToGroupsMemberOf The groups dn to members of.
     */
    protected void syncGroups(final WithAlerts<CanonicalDirectory> modelFromDirectoryWithAlerts,
                              final SyncExecution syncExecution,
                              final Map<String, String> dnsToExternalIds,
                              final Map<String, String> dnsToGroupNames,
                              final String groupSearchBaseDn,
                              final Map<String, List<String>> mapGroupsDnToGroupsMemberOf) {
        // The directory configuration id is used in two forms: as a string for the service query
        // and diff, and as a UUID for the cross-reference saves.
        String directoryId = syncExecution.getLdapDirectoryConfigurationId().toString();
        // Loads only the service groups whose external ids appear as values in dnsToExternalIds,
        // so the diff compares against just those groups.
        CanonicalDirectory modelFromService = getGroupsFromDbInBatches(syncExecution.getTenantId(), directoryId,
                dnsToExternalIds.values().stream().toList());


        // Saves the group cross-references for this sync id before the diff and push run. The list
        // of successful saves that this call returns is not used here.
        saveDirectoryGroupsSyncXref(syncExecution.getLdapDirectoryConfigurationId(),
                dnsToExternalIds, dnsToGroupNames, syncExecution.getId(),
                groupSearchBaseDn, mapGroupsDnToGroupsMemberOf);

        // Diffs the directory model against the groups just loaded and pushes the resulting plan.
        WithAlerts<SyncActionPlan> executedSyncActionPlanWithAlerts =
                executeActionPlan(syncExecution.getTenantId(), directoryId, modelFromService,
                        modelFromDirectoryWithAlerts, syncExecution);

        // Persists the plan together with the directory alerts on the sync execution as the last
        // step.
        storeExecutedSyncActionPlanWithAlerts(syncExecution, executedSyncActionPlanWithAlerts);

    }

    private CanonicalDirectory getGroupsFromDbInBatches(final String tenantId,
                                                        final String directoryId, final List<String> externalIds) {
        logger.info("SyncInBatches: Started pulling data from service for directoryId {} ", directoryId);
        // Elapsed time is logged in whole seconds through integer division, so a 1999 ms fetch is
        // reported as 1.
        long startTime = System.currentTimeMillis();
        CanonicalDirectory model = new CanonicalDirectory();
        // The model is filled first and then passed to clearInvalidExternalIdsFromGroups, so the
        // cleanup sees every group that was fetched.
        addGroupsToDirectoryModel(tenantId, directoryId, model, externalIds);
        clearInvalidExternalIdsFromGroups(model);
        long endTime = System.currentTimeMillis();
        logger.info("SyncInBatches: Time taken to fetch data from service: {} seconds",
                (endTime - startTime) / 1000);
        return model;
    }

    private void addGroupsToDirectoryModel(String tenantId, String directoryId,
                                           CanonicalDirectory model, List<String> externalIds) {
        List<Group> groups =
                getGroupsByExternalIds(tenantId, directoryId, externalIds, Collections.emptyList(), null);
        model.addGroups(groups);
    }

    /**
     * Exposes the same gateway instance used by the helpers here, so subclasses and callers can
     * issue their own calls.
     */
    public UserGroupDirectorySyncOperations getUserGroupDirectorySyncOperations() {
        return userGroupDirectorySyncOperations;
    }

    protected List<String> getGroupDnsFromLdapIdentityGroup(final Collection<LdapIdentityGroup>
                                                                    ldapIdentityGroupList) {
        // Flattens the mapped group data of every identity group. A null mapped-data collection is
        // wrapped in an Optional and skipped instead of failing the stream.
        List<LdapMappedGroupData> mappedGroupData = ldapIdentityGroupList.stream()
                            .flatMap(ldapIdentityGroup -> Optional
                                    .ofNullable(ldapIdentityGroup.getMappedGroupData()).stream()
                                    .flatMap(Collection::stream))
                            .collect(Collectors.toList());

        return getGroupsDistinguishedNamesList(mappedGroupData);
    }

    protected List<String> getGroupsDistinguishedNamesList(List<LdapMappedGroupData> mappedGroupData) {
        // A null or empty input returns a new, modifiable empty list rather than null.
        if (CollectionUtils.isEmpty(mappedGroupData)) {
            return new ArrayList<>();
        }

        // Drops null entries, entries without a mapped group, and mapped groups with a null DN.
        // For example, [A(dn=x), null, B(no mapped group), C(dn=null)] yields [x].
        return mappedGroupData.stream()
                .filter(Objects::nonNull)
                .map(group -> group.getMappedGroup() != null
                                ? group.getMappedGroup().getDn() : null)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    protected void validateLdapGroups(final List<LdapGroup> ldapGroups, final SyncExecution syncExecution,
                                             final SyncDataAccumulator resultAccumulator,
                                             final String groupBaseSearchBaseDn) {
        // The query-failed alert is added only when the list is null or empty and the execution
        // uses the BATCH method. Other methods skip the alert for an empty result.
        if (CollectionUtils.isEmpty(ldapGroups) && SyncExecutionMethod.BATCH.equals(syncExecution.getSyncMethod())) {
            resultAccumulator.accumulateAlert(new Alert(Alert.Type.groupQueryFailed, "dirsync.groupQueryFailed",
                    groupBaseSearchBaseDn));
        }
        // Runs for every sync method, after the alert check.
        validateAndThrowIfExternalIdIsEmptyForLdapGroups(ldapGroups);
    }

    /**
     * Only the first group in the list is checked. A null external id there is logged with the
     * group DN and raised as an invalid-attributes exception. A null or empty list passes without
     * error.
     */
    protected void validateAndThrowIfExternalIdIsEmptyForLdapGroups(final List<LdapGroup> ldapGroups) {
        if (!CollectionUtils.isEmpty(ldapGroups)) {
            Optional<LdapGroup> ldapGroupOptional = ldapGroups.stream().findFirst();
            if (ldapGroupOptional.isPresent() && ldapGroupOptional.get().getExternalId() == null) {
                String groupDn = ldapGroupOptional.get().getGroupDn();
                logger.error("External id is null for group object with group Dn {}", groupDn);
                throw DirectoryConfigurationInvalidAttributesException.notFoundGroupObjectUuid(groupDn);
            }
        }
    }

    /**
     * Same rule as the group check: only the first user is examined, identified in the log and
     * exception by its distinguished name, and a null or empty list passes.
     */
    protected void validateAndThrowIfExternalIdIsEmptyForLdapUsers(final List<LdapUser> ldapUsers) {
        if (!CollectionUtils.isEmpty(ldapUsers)) {
            Optional<LdapUser> ldapUsersOptional = ldapUsers.stream().findFirst();
            if (ldapUsersOptional.isPresent() && ldapUsersOptional.get().getExternalId() == null) {
                String userDn = ldapUsersOptional.get().getDistinguishedName();
                logger.error("External id is null for user object with userDn {}", userDn);
                throw DirectoryConfigurationInvalidAttributesException.notFoundUserObjectUuid(userDn);
            }
        }
    }

    protected void updateGroupsIfProvisioningChangeCompleted(final SyncExecution syncExecution,
                                                             final SyncDataAccumulator resultAccumulator,
                                                             final DirectorySyncQueryConfig directorySyncQueryConfig) {
        try {
            // The callback receives the provisioning-change value and updates the accumulated
            // groups for the selected domains. get() blocks until the switch handling finishes.
            directorySwitchProvisioningHandler
                    .handleSwitchProvisioning(syncExecution.getTenantId(),
                            syncExecution.getLdapDirectoryConfigurationId(),
                            directoryConfigurationProvisioningChanged -> directorySwitchProvisioningHandler
                                    .updateGroupsWithProvisioningStatusAndExternalId(syncExecution.getTenantId(),
                                    directorySyncQueryConfig.getSelectedDomainNames(),
                                    resultAccumulator.getGroups(), directoryConfigurationProvisioningChanged))
                    .get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            logger.error("The update of groups with externalId and provisioningStatus failed ", ex);
            // Both failure paths are converted into the same provisioning-not-completed exception,
            // so the sync stops instead of continuing with groups that were not updated.
            throw DirectoryConfigurationProvisioningNotCompletedException.withFailedToUpdateGroupsWithExternalId();
        } catch (ExecutionException ex) {
            logger.error("Failed to update groups with externalId and provisioningStatus: " ,ex);
            throw DirectoryConfigurationProvisioningNotCompletedException.withFailedToUpdateGroupsWithExternalId();
        }

    }

    protected void updateUsersIfProvisioningChangeCompleted(final SyncExecution syncExecution,
                                                            final SyncDataAccumulator resultAccumulator,
                                                             final DirectorySyncQueryConfig directorySyncQueryConfig) {
        // Mirrors the group variant but catches every Exception after InterruptedException. This
        // means unchecked failures thrown inside the try block are also converted into the
        // provisioning-not-completed exception.
        try {
            directorySwitchProvisioningHandler
                    .handleSwitchProvisioning(syncExecution.getTenantId(),
                            syncExecution.getLdapDirectoryConfigurationId(),
                            directoryConfigurationProvisioningChanged -> directorySwitchProvisioningHandler
                                    .updateUsersWithProvisioningStatusAndExternalId(syncExecution.getTenantId(),
                                    directorySyncQueryConfig.getSelectedDomainNames(),
                                    resultAccumulator.getUsers(), directoryConfigurationProvisioningChanged))
                    .get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before converting the interruption into the provisioning
            // exception.
            Thread.currentThread().interrupt();
            logger.error("The update of users with externalId and provisioningStatus failed ", ex);
            throw DirectoryConfigurationProvisioningNotCompletedException.withFailedToUpdateUsersWithExternalId();
        } catch (Exception ex) {
            logger.error("Failed to update users with externalId and provisioningStatus",ex);
            throw DirectoryConfigurationProvisioningNotCompletedException.withFailedToUpdateUsersWithExternalId();
        }
    }

}
