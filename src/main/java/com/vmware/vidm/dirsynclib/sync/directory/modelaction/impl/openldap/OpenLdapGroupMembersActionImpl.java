/*
 * Syncs the memberships of selected OpenLDAP groups in batches, and gives the inherited
 * GroupMembersAction logic the OpenLDAP user and group services and transformers.
 * startProcessingAction reads the nested-members flag once and uses it to pick the set of identity
 * groups. For each entry it resolves group identifiers and mapped group DNs, and skips the entry
 * when either is empty. Otherwise it builds an accumulator with
 * getSyncDataAccumulatorForGroupsFromAd and hands it to syncMembershipsInBatches.
 * convertAttributes converts user attributes and then group attributes through
 * OpenLdapDataActionHelper.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapDynamicUserServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupMembersAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapUserTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Open LDAP implementation of the group members action which syncs the members of the selected groups.
 * Flow:
 * 1. Get selected group members data from identity model OR if fetchNestedGroupMembers flag is set to true
 * get the nested groups’ data of each of the selected groups
 * 2. Sync the memberships of the groups in batches
 */
@Component
public class OpenLdapGroupMembersActionImpl extends GroupMembersAction {
    private static final Logger log = LoggerFactory.getLogger(OpenLdapGroupMembersActionImpl.class);
    /**
     * These four collaborators come in through the constructor and are returned unchanged by the
     * getter overrides, so the inherited batch logic queries and transforms OpenLDAP data.
     */
    private final CanonicalOpenLdapGroupTransformer canonicalGroupTransformer;
    private final CanonicalOpenLdapUserTransformer canonicalUserTransformer;
    private final OpenLdapDynamicUserServiceImpl openLdapDynamicUserService;
    private final OpenLdapDynamicGroupServiceImpl openLdapDynamicGroupService;

    /**
     * The shared collaborators go to GroupMembersAction. Only the OpenLDAP-specific transformers
     * and dynamic services are kept in this class.
     */
    @SuppressWarnings("checkstyle:parametername")
    protected OpenLdapGroupMembersActionImpl(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                                             final DirectorySyncPushEngine directorySyncPushEngine,
                                             final DirectorySyncDiffer directorySyncDiffer,
                                             final ModelBuilderActionImpl modelBuilderAction,
                                             final SyncBatchConfiguration syncBatchConfiguration,
                                             final CanonicalOpenLdapGroupTransformer canonicalGroupTransformer,
                                             final CanonicalOpenLdapUserTransformer canonicalUserTransformer,
                                             final OpenLdapDynamicUserServiceImpl openLdapDynamicUserService,
                                             final OpenLdapDynamicGroupServiceImpl openLdapDynamicGroupService,
                                             final SyncExecutionStoringService syncExecutionStoringService,
                                             final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
                modelBuilderAction, syncBatchConfiguration, syncExecutionStoringService,
                directorySwitchProvisioningHandler);
        this.canonicalGroupTransformer = canonicalGroupTransformer;
        this.canonicalUserTransformer = canonicalUserTransformer;
        this.openLdapDynamicUserService = openLdapDynamicUserService;
        this.openLdapDynamicGroupService = openLdapDynamicGroupService;
    }

    @Override
    protected void startProcessingAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final DirectoryConfiguration directoryConfiguration,
                                         final SyncExecution syncExecution) {
        log.info("Start batched Open Ldap Group Members Action for directoryId {} and tenantId {}",
                syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getTenantId());
        // The flag is read once and drives three choices: where identityGroupInfo comes from, how
        // identifiers are resolved inside the loop, and the last argument passed to the
        // accumulator builder.
        final boolean fetchNestedGroupMembers = directorySyncQueryConfig
                .getGroupQueryConfig().fetchNestedGroupMembers();
        Map<String, LdapIdentityGroup> identityGroupInfo;
        // With nested fetching on, the groups come from loadNestedGroupsForSyncing on the sync
        // execution instead of straight from the query config.
        if (fetchNestedGroupMembers) {
            // If fetch nested groups is true, retrieve nested groups for model builder
            identityGroupInfo = loadNestedGroupsForSyncing(syncExecution);
        } else {
            // Without nested fetching, the identity groups configured in the query config are used
            // as they are.
            identityGroupInfo = directorySyncQueryConfig.getGroupQueryConfig().getIdentityGroupInfo();
        }
        //Only base DN is used for batch processing in OpenLdapGroupMembersActionImpl
        final String domainDn = LdapUtils.getDomainAsDnFromDn(((LdapConfigurable) directoryConfiguration).getBaseDN());
        // Each entry is processed on its own. A skipped entry does not stop later entries. The key
        // is what the warning reports as the base DN.
        for (final Map.Entry<String, LdapIdentityGroup> identityGroupEntry : identityGroupInfo.entrySet()) {
            final List<String> groupIdentifiersList;
            // In nested mode the identifiers come from this entry's own group. In the other branch
            // they depend only on the query and directory config, so every iteration gets the same
            // list.
            if (fetchNestedGroupMembers) {
                groupIdentifiersList =
                        OpenLdapDataActionHelper.getGroupIdentifiersWithNestedGroups(identityGroupEntry.getValue(),
                                directoryConfiguration);
            } else {
                // Check if we have to fetch all groups if no selected is present or we have selected groups configured
                groupIdentifiersList =
                        OpenLdapDataActionHelper.getGroupIdentifiers(directorySyncQueryConfig,
                                directoryConfiguration);
            }
            // The mapped group DNs of this entry are handed to syncMembershipsInBatches together
            // with the accumulator.
            final List<String> groupsDistinguishedNamesList =
                    getGroupsDistinguishedNamesList(identityGroupEntry.getValue().getMappedGroupData());

            // CollectionUtils.isEmpty treats null as empty, so a null list is also skipped here
            // rather than failing later.
            if (CollectionUtils.isEmpty(groupIdentifiersList) || CollectionUtils.isEmpty(groupsDistinguishedNamesList)) {
                log.warn("No selected groups for base DN {}. Skip processing record for Open LDAP batch sync "
                        + "group members", identityGroupEntry.getKey());
                continue;
            }

            // domainDn is computed once, before the loop, from the configured base DN. Every entry
            // is therefore searched under the same domain.
            final SyncDataAccumulator resultGroupAccumulator =
                    getSyncDataAccumulatorForGroupsFromAd(directoryConfiguration, domainDn, groupIdentifiersList,
                            fetchNestedGroupMembers);
            // The accumulator built for this entry is consumed here. No accumulator carries over
            // to the next entry.
            syncMembershipsInBatches(directorySyncQueryConfig, directoryConfiguration, syncExecution,
                    resultGroupAccumulator, domainDn, groupsDistinguishedNamesList);
        }
    }

    @Override
    protected LdapDynamicUserService getDynamicUserService() {
        return openLdapDynamicUserService;
    }

    @Override
    protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
        return canonicalUserTransformer;
    }

    @Override
    protected LdapDynamicGroupService getDynamicGroupService() {
        return openLdapDynamicGroupService;
    }

    @Override
    protected CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer() {
        return canonicalGroupTransformer;
    }

    @Override
    protected void convertAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                     final SyncDataAccumulator resultAccumulator,
                                     final DirectoryConfiguration directoryConfiguration) {
        // User attributes are converted before group attributes, each in place on the same
        // accumulator.
        OpenLdapDataActionHelper.convertUserAttributes(directorySyncQueryConfig, resultAccumulator,
                directoryConfiguration);
        OpenLdapDataActionHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator,
                directoryConfiguration);
    }
}
