/*
 * Supplies the LDAP-specific parts of a differential user sync to the inherited UserDataAction
 * flow: the transformer from LdapUser to User, attribute conversion, and the query that reads a
 * batch of users by DN. The query narrows each batch to users modified since a cutoff derived from
 * the last sync execution date, so unchanged users are not read again. It follows the same cutoff
 * scheme as the group data action, but it calls the user service field directly instead of going
 * through an overridable getter.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.diff;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicUserServiceImpl;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.LdapConvertAttributeHelper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.UserDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalUserTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.dirsynclib.utils.DateUtils;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LdapDiffSyncUserDataActionImpl extends UserDataAction {

   private final CanonicalUserTransformer canonicalUserTransformer;
   /**
    * Used directly in getUsersForDnIdentifiers; this class has no getter override for the user
    * service.
    */
   private final LdapDynamicUserServiceImpl ldapDynamicUserService;

   protected LdapDiffSyncUserDataActionImpl(
      final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
      final DirectorySyncPushEngine directorySyncPushEngine,
      final DirectorySyncDiffer directorySyncDiffer,
      final ModelBuilderActionImpl modelBuilderAction,
      final SyncBatchConfiguration syncBatchConfiguration,
      final SyncExecutionStoringService syncExecutionStoringService,
      final CanonicalUserTransformer canonicalUserTransformer,
      final LdapDynamicUserServiceImpl ldapDynamicUserService,
      final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
      // syncBatchConfiguration is stored by UserDataAction and read back through the inherited
      // field when the cutoff date is computed.
      super(userGroupDirectorySyncOperations,
         directorySyncPushEngine, directorySyncDiffer, modelBuilderAction,
         syncBatchConfiguration, syncExecutionStoringService, directorySwitchProvisioningHandler);
      this.canonicalUserTransformer = canonicalUserTransformer;
      this.ldapDynamicUserService = ldapDynamicUserService;
   }

   @Override
   protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
      return canonicalUserTransformer;
   }

   @Override
   protected void convertUserAttributes(
      final DirectorySyncQueryConfig directorySyncQueryConfig,
      final SyncDataAccumulator resultAccumulator,
      final DirectoryConfiguration directoryConfiguration) {
      // Only user attributes are converted here; the directory configuration argument is not used.
      LdapConvertAttributeHelper.convertUserAttributes(directorySyncQueryConfig, resultAccumulator);
   }

   @Override
   protected List<LdapUser> getUsersForDnIdentifiers(
      final SyncExecution syncExecution,
      final DirectoryConfiguration directoryConfiguration,
      final List<String> userIdentifiersInBatch,
      String baseDn) throws DirectoryConnectionException, QueryException, AuthenticationException {

      // The cutoff is the last sync execution date minus the replica sync difference. For example,
      // a previous run at 08:30 with a 10 minute difference gives 08:20, so users changed shortly
      // before that run fall inside the window again.
      ZonedDateTime whenChangedDate = DateUtils.getTimeMinusDuration(
         syncExecution.getLastSyncExecutionDate(), syncBatchConfiguration.getReplicaSyncDiff());

      // The argument order differs from the group query: the identifiers come before the base DN
      // here. The cutoff is passed as a string produced by DateUtils.formatToGeneralizedTime, and
      // only the DNs in this batch are requested.
      return ldapDynamicUserService
         .getUsersForDnIdentifiersAndModifyDate(directoryConfiguration,
            userIdentifiersInBatch, baseDn, DateUtils.formatToGeneralizedTime(whenChangedDate));
   }
}
