/*
 * Runs the membership part of a differential LDAP sync. Instead of reading every group, it fetches
 * the group DNs recorded as changed for the current sync execution and intersects them with each
 * identity group's mapped groups. It then reads and syncs memberships only for that intersection.
 * The remaining overrides provide the user and group services, the transformers and the attribute
 * conversion used by the inherited GroupMembersAction logic. The changed-group records are read
 * through this class's own operations field, which is filled from the last operations argument of
 * the constructor rather than from the one passed to the superclass.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.diff;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicUserServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;
import com.vmware.vidm.dirsynclib.gateway.models.DirectoryGroupsSync;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupMembersAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.LdapConvertAttributeHelper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalUserTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LdapDiffSyncGroupMembersActionImpl extends GroupMembersAction {

   private static final Logger log = LoggerFactory.getLogger(LdapDiffSyncGroupMembersActionImpl.class);

   private final CanonicalUserTransformer canonicalUserTransformer;
   private final CanonicalGroupTransformer canonicalGroupTransformer;
   private final LdapDynamicUserServiceImpl ldapDynamicUserService;
   private final LdapDynamicGroupServiceImpl ldapDynamicGroupService;
   /**
    * Holds the groupMembersDirectorySyncOperations argument, not the first
    * userGroupDirectorySyncOperations argument given to super. The changed-group lookup in
    * startProcessingAction goes through this instance.
    */
   private final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations;

   protected LdapDiffSyncGroupMembersActionImpl(
      final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
      final DirectorySyncPushEngine directorySyncPushEngine,
      final DirectorySyncDiffer directorySyncDiffer,
      final ModelBuilderActionImpl modelBuilderAction,
      final SyncBatchConfiguration syncBatchConfiguration,
      final CanonicalUserTransformer canonicalUserTransformer,
      final CanonicalGroupTransformer canonicalGroupTransformer,
      final LdapDynamicUserServiceImpl ldapDynamicUserService,
      final LdapDynamicGroupServiceImpl ldapDynamicGroupService,
      final SyncExecutionStoringService syncExecutionStoringService,
      UserGroupDirectorySyncOperations groupMembersDirectorySyncOperations,
      final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
      super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
         modelBuilderAction, syncBatchConfiguration, syncExecutionStoringService, directorySwitchProvisioningHandler);
      this.canonicalUserTransformer = canonicalUserTransformer;
      this.canonicalGroupTransformer = canonicalGroupTransformer;
      this.ldapDynamicUserService = ldapDynamicUserService;
      this.ldapDynamicGroupService = ldapDynamicGroupService;
      this.userGroupDirectorySyncOperations = groupMembersDirectorySyncOperations;
   }

   /**
    * Customized startProcessingAction that reads from AD only the groups recorded as changed
    * for this sync execution, instead of reading every group from AD.
    * The memberships of those groups are then synced in batches.
    */
   @Override
   protected void startProcessingAction(
      final DirectorySyncQueryConfig directorySyncQueryConfig,
      final DirectoryConfiguration directoryConfiguration,
      final SyncExecution syncExecution) {

      log.info("Start batched diff membership sync for directoryId {} and tenantId {}",
         syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getTenantId());

      //Get groups external identifiers (dns)
      List<DirectoryGroupsSync> groupsExternalIdsThatChanged =
         userGroupDirectorySyncOperations.getDirectoryGroupsSyncXrefByDirectoryIdAndSyncId(
            syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getId()).join();

      // The join above waits for the recorded changes before anything else runs, and only the DN
      // of each record is kept. An empty record list makes every identity group below be skipped,
      // so nothing is synced.
      List<String> groupsDnsThatChanged =
         groupsExternalIdsThatChanged.stream().map(DirectoryGroupsSync::getGroupDn).collect(Collectors.toList());

      // Uppercasing here and uppercasing each mapped DN in the filter below makes the match
      // case-insensitive. For example, a recorded cn=Sales,dc=corp and a mapped CN=sales,DC=corp
      // both become CN=SALES,DC=CORP and match.
      groupsDnsThatChanged.replaceAll(String::toUpperCase);

      // Each key is passed on unchanged to the AD read and to the batch sync for that entry. Each
      // value carries the mapped group data whose DNs are checked against the changed set.
      Map<String, LdapIdentityGroup> identityGroupInfo =
         directorySyncQueryConfig.getGroupQueryConfig().getIdentityGroupInfo();

      for (Map.Entry<String, LdapIdentityGroup> identityGroupEntry : identityGroupInfo.entrySet()) {
         // The kept DNs stay in their configured case; only the comparison is uppercased. Because
         // contains on a list is a linear scan, the cost grows with the number of mapped DNs times
         // the number of changed DNs.
         List<String> groupsDistinguishedNamesThatChangedList =
            getGroupsDistinguishedNamesList(identityGroupEntry.getValue().getMappedGroupData()).stream()
               .filter(groupDn -> groupsDnsThatChanged.contains(groupDn.toUpperCase()))
               .toList();

         // Identity groups with none of their mapped groups changed are skipped, so no AD query or
         // batch sync is made for them.
         if (groupsDistinguishedNamesThatChangedList.isEmpty()) {
            continue;
         }

         // Get member AD info for changed groups only
         SyncDataAccumulator resultGroupAccumulator = getSyncDataAccumulatorForGroupsFromAd(directoryConfiguration,
            identityGroupEntry.getKey(), groupsDistinguishedNamesThatChangedList);

         // The same filtered DN list given to the AD read is passed on here, so batching covers
         // only the changed groups of this identity group entry.
         syncMembershipsInBatches(directorySyncQueryConfig, directoryConfiguration, syncExecution,
            resultGroupAccumulator, identityGroupEntry.getKey(), groupsDistinguishedNamesThatChangedList);

      }
   }

   /**
    * The services and transformers returned by these getters are the concrete instances injected
    * through the constructor.
    */
   @Override
   protected LdapDynamicUserService getDynamicUserService() {
      return this.ldapDynamicUserService;
   }

   @Override
   protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
      return this.canonicalUserTransformer;
   }

   @Override
   protected LdapDynamicGroupService getDynamicGroupService() {
      return this.ldapDynamicGroupService;
   }

   @Override
   protected CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer() {
      return this.canonicalGroupTransformer;
   }

   @Override
   protected void convertAttributes(
      final DirectorySyncQueryConfig directorySyncQueryConfig,
      final SyncDataAccumulator resultAccumulator,
      final DirectoryConfiguration directoryConfiguration) {
      // User and group attribute conversion both run on the same accumulator, user attributes
      // first. The directory configuration argument is not used.
      LdapConvertAttributeHelper.convertUserAttributes(directorySyncQueryConfig, resultAccumulator);
      LdapConvertAttributeHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator);
   }
}
