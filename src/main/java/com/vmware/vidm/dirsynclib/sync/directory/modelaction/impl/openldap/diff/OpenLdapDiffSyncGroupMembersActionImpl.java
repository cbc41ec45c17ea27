/*
 * Runs the membership phase of an OpenLDAP diff sync. It fetches the group-sync records stored for
 * the current directory and sync execution and upper-cases their group DNs. For each identity
 * group mapping in the group query config, it resolves the selected group identifiers among those
 * changed DNs. Mappings with no identifiers or no mapped group DNs are logged and skipped. For the
 * rest, it builds a group accumulator from the directory and hands it, with the mapped DNs, to the
 * inherited syncMembershipsInBatches. The user and group services and transformers are exposed
 * through the overridden getters, and attribute conversion applies both the user and the group
 * mappings from OpenLdapDataActionHelper.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.diff;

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
import com.vmware.vidm.dirsynclib.gateway.models.DirectoryGroupsSync;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupMembersAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapDataActionHelper;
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapDiffSyncGroupMembersActionImpl extends GroupMembersAction {
    private final static Logger log = LoggerFactory.getLogger(OpenLdapDiffSyncGroupMembersActionImpl.class);

    private final CanonicalOpenLdapGroupTransformer canonicalGroupTransformer;
    private final CanonicalOpenLdapUserTransformer canonicalUserTransformer;
    private final OpenLdapDynamicUserServiceImpl openLdapDynamicUserService;
    private final OpenLdapDynamicGroupServiceImpl openLdapDynamicGroupService;
    /**
     * Kept here as well as passed to the superclass, so that startProcessingAction can read the
     * changed-group records directly.
     */
    private final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations;

    protected OpenLdapDiffSyncGroupMembersActionImpl(UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                                                     DirectorySyncPushEngine directorySyncPushEngine,
                                                     DirectorySyncDiffer directorySyncDiffer,
                                                     ModelBuilderActionImpl modelBuilderAction,
                                                     SyncBatchConfiguration syncBatchConfiguration,
                                                     CanonicalOpenLdapGroupTransformer canonicalGroupTransformer,
                                                     CanonicalOpenLdapUserTransformer canonicalUserTransformer,
                                                     OpenLdapDynamicUserServiceImpl openLdapDynamicUserService,
                                                     OpenLdapDynamicGroupServiceImpl openLdapDynamicGroupService,
                                                     SyncExecutionStoringService syncExecutionStoringService,
                                                     DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
              modelBuilderAction, syncBatchConfiguration, syncExecutionStoringService,
                directorySwitchProvisioningHandler);
        this.canonicalGroupTransformer = canonicalGroupTransformer;
        this.canonicalUserTransformer = canonicalUserTransformer;
        this.openLdapDynamicUserService = openLdapDynamicUserService;
        this.openLdapDynamicGroupService = openLdapDynamicGroupService;
        this.userGroupDirectorySyncOperations = userGroupDirectorySyncOperations;
    }

    @Override
    protected void startProcessingAction(DirectorySyncQueryConfig directorySyncQueryConfig,
                                         DirectoryConfiguration directoryConfiguration,
                                         SyncExecution syncExecution) {
        log.info("Start batched Diff Sync Group Members Action for directoryId {} and tenantId {}",
                 syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getTenantId());
        // join waits for the asynchronous result, so this thread blocks until the records for this
        // directory id and sync id are available. If the lookup fails, join throws an unchecked
        // exception and the action ends.
        List<DirectoryGroupsSync> groupsExternalIdsThatChanged = userGroupDirectorySyncOperations.getDirectoryGroupsSyncXrefByDirectoryIdAndSyncId(
                syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getId()).join();
        List<String> groupsDnsThatChanged = groupsExternalIdsThatChanged.stream()
                                                                        .map(DirectoryGroupsSync::getGroupDn)
                                                                        .collect(Collectors.toList());
        // The DNs are upper-cased in place before reaching the helper. For example,
        // cn=Staff,dc=example becomes CN=STAFF,DC=EXAMPLE.
        groupsDnsThatChanged.replaceAll(String::toUpperCase);
        Map<String, LdapIdentityGroup> identityGroupInfo = directorySyncQueryConfig.getGroupQueryConfig().getIdentityGroupInfo();
        // Same cast as in the group data action: a configuration that is not LdapConfigurable
        // fails here with ClassCastException. The derived domain DN is the search root for every
        // mapping in the loop.
        String domainDn = LdapUtils.getDomainAsDnFromDn(((LdapConfigurable)(directoryConfiguration)).getBaseDN());
        for (Map.Entry<String, LdapIdentityGroup> identityGroupEntry : identityGroupInfo.entrySet()) {
            // None of these arguments depends on the loop entry, so every iteration receives the
            // same identifier list. An empty list therefore causes every mapping to be skipped.
            List<String> groupIdentifiersList = OpenLdapDataActionHelper.getGroupIdentifiers(directorySyncQueryConfig,
                                                                                             directoryConfiguration, groupsDnsThatChanged);
            // This is the per-mapping part of the loop. The inherited
            // getGroupsDistinguishedNamesList reads these DNs from the entry's mapped group data.
            List<String> groupsDistinguishedNamesList = getGroupsDistinguishedNamesList(
                    identityGroupEntry.getValue().getMappedGroupData());
            // Both lists must be non-empty. CollectionUtils.isEmpty also treats null as empty, so
            // a null list leads to the warning and a skip rather than a failure further on.
            if (CollectionUtils.isEmpty(groupIdentifiersList) || CollectionUtils.isEmpty(groupsDistinguishedNamesList)) {
                log.warn("No selected groups for base DN {}. Skip processing record for Open LDAP diff sync group members",
                        identityGroupEntry.getKey());
                continue;
            }
            // The accumulator is built from the domain DN and the changed-group identifiers. It is
            // then passed as the group data for this mapping's membership batches.
            SyncDataAccumulator resultGroupAccumulator = getSyncDataAccumulatorForGroupsFromAd(directoryConfiguration,
                                                                                               domainDn, groupIdentifiersList);
            syncMembershipsInBatches(directorySyncQueryConfig, directoryConfiguration, syncExecution,
                    resultGroupAccumulator,
                    domainDn, groupsDistinguishedNamesList);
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

    /**
     * Applies the user mappings first and then the group mappings to the same accumulator, so one
     * accumulator carries both kinds of converted attributes into the membership sync.
     */
    @Override
    protected void convertAttributes(DirectorySyncQueryConfig directorySyncQueryConfig,
                                     SyncDataAccumulator resultAccumulator,
                                     DirectoryConfiguration directoryConfiguration) {
        OpenLdapDataActionHelper.convertUserAttributes(directorySyncQueryConfig, resultAccumulator,
                                                       directoryConfiguration);
        OpenLdapDataActionHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator,
                                                        directoryConfiguration);
    }
}
