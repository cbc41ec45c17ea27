/*
 * Supplies the LDAP-specific parts of a differential group sync to the inherited GroupDataAction
 * flow: the group service, the transformer from LdapGroup to Group, attribute conversion, and the
 * query that reads group data for a batch. The group query is narrowed so that each batch only
 * reads groups modified since a cutoff derived from the last sync execution date, and it reads
 * them without their members. Both collaborators are injected by Spring through the constructor
 * and kept for the bean's lifetime.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.diff;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.LdapConvertAttributeHelper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.dirsynclib.utils.DateUtils;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapDiffSyncGroupDataActionImpl extends GroupDataAction {

   /**
    * Converts LdapGroup records read from the directory into Group objects; it is handed out
    * through getCanonicalGroupTransformer.
    */
   private final CanonicalGroupTransformer canonicalGroupTransformer;
   /**
    * Concrete LDAP group service, exposed as the LdapDynamicGroupService interface by
    * getDynamicGroupService and used for the modify-date query below.
    */
   private final LdapDynamicGroupServiceImpl ldapDynamicGroupService;

   @Autowired
   protected LdapDiffSyncGroupDataActionImpl(
      final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
      final DirectorySyncPushEngine directorySyncPushEngine,
      final DirectorySyncDiffer directorySyncDiffer,
      final ModelBuilderActionImpl modelBuilderAction,
      final SyncBatchConfiguration syncBatchConfiguration,
      final SyncExecutionStoringService syncExecutionStoringService,
      final CanonicalGroupTransformer canonicalGroupTransformer,
      final LdapDynamicGroupServiceImpl ldapDynamicGroupService,
      final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
      // Shared collaborators go to GroupDataAction; syncBatchConfiguration is later read back
      // through the inherited field of that name when the cutoff date is computed.
      super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer, modelBuilderAction,
         syncBatchConfiguration, syncExecutionStoringService, directorySwitchProvisioningHandler);
      this.canonicalGroupTransformer = canonicalGroupTransformer;
      this.ldapDynamicGroupService = ldapDynamicGroupService;
   }

   @Override
   protected LdapDynamicGroupService getDynamicGroupService() {
      return ldapDynamicGroupService;
   }

   @Override
   protected CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer() {
      return canonicalGroupTransformer;
   }

   @Override
   protected void convertGroupAttributes(
      DirectorySyncQueryConfig directorySyncQueryConfig,
      SyncDataAccumulator resultAccumulator,
      DirectoryConfiguration directoryConfiguration) {
      // The directory configuration argument is not used; the conversion depends only on the query
      // config and the accumulated results.
      LdapConvertAttributeHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator);
   }

   @Override
   protected List<LdapGroup> getGroupsWithoutMembersForIdentifiers(
      final SyncExecution syncExecution,
      final DirectoryConfiguration directoryConfiguration,
      final List<String> groupIdentifiersInBatch,
      final String groupBaseSearchBaseDn) throws DirectoryConnectionException, QueryException, AuthenticationException {

      // The cutoff is the last sync execution date minus the configured replica sync difference.
      // For example, a last sync at 10:00 with a 15 minute difference gives 09:45, so groups
      // modified in that gap just before the previous run are read again rather than missed.
      ZonedDateTime whenChangedDate = DateUtils.getTimeMinusDuration(
         syncExecution.getLastSyncExecutionDate(), syncBatchConfiguration.getReplicaSyncDiff());

      // The service is reached through getDynamicGroupService rather than the field, so a subclass
      // overriding that getter changes which service runs this query. Only this batch's
      // identifiers under the given search base are requested, filtered by the cutoff formatted
      // with DateUtils.formatToGeneralizedTime.
      return getDynamicGroupService()
         .getGroupsWithoutMembersForIdentifiersAndModifyDate(directoryConfiguration, groupBaseSearchBaseDn,
            groupIdentifiersInBatch, DateUtils.formatToGeneralizedTime(whenChangedDate));
   }
}
