/*
 * Supplies the OpenLDAP pieces for a differential user sync on top of the shared UserDataAction
 * flow: the OpenLDAP user transformer, attribute conversion delegated to OpenLdapDataActionHelper,
 * and a batch user lookup that returns only entries changed since a cutoff. The cutoff is the last
 * sync execution time pulled back by the configured replica sync difference, so entries changed
 * shortly before the previous run are read again. The collaborators other than the transformer and
 * the dynamic user service are passed straight to the superclass.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.diff;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapDynamicUserServiceImpl;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.UserDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapDataActionHelper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapUserTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.dirsynclib.utils.DateUtils;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OpenLdapDiffSyncUserDataActionImpl extends UserDataAction {

    /**
     * Handed to the superclass through getCanonicalUserTransformer; its type maps LdapUser entries
     * to User.
     */
    private final CanonicalOpenLdapUserTransformer canonicalUserTransformer;
    /**
     * Used only by getUsersForDnIdentifiers, for the date-filtered DN lookup.
     */
    private final OpenLdapDynamicUserServiceImpl openLdapDynamicUserService;

    /**
     * Takes the seven collaborators the superclass constructor needs plus the two OpenLDAP
     * dependencies that this class keeps itself.
     */
    protected OpenLdapDiffSyncUserDataActionImpl(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                                                 final DirectorySyncPushEngine directorySyncPushEngine,
                                                 final DirectorySyncDiffer directorySyncDiffer,
                                                 final ModelBuilderActionImpl modelBuilderAction,
                                                 final SyncBatchConfiguration syncBatchConfiguration,
                                                 final SyncExecutionStoringService syncExecutionStoringService,
                                                 final CanonicalOpenLdapUserTransformer canonicalUserTransformer,
                                                 final OpenLdapDynamicUserServiceImpl openLdapDynamicUserService,
                                                 final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandle) {
        // The shared collaborators, including the provisioning handler, are handed to the
        // superclass unchanged; this class reaches them only through inherited members such as
        // syncBatchConfiguration.
        super(
                userGroupDirectorySyncOperations,
                directorySyncPushEngine,
                directorySyncDiffer,
                modelBuilderAction,
                syncBatchConfiguration,
                syncExecutionStoringService,
                directorySwitchProvisioningHandle
        );
        this.canonicalUserTransformer = canonicalUserTransformer;
        this.openLdapDynamicUserService = openLdapDynamicUserService;
    }

    @Override
    protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
        return canonicalUserTransformer;
    }

    @Override
    protected void convertUserAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final SyncDataAccumulator resultAccumulator,
                                         final DirectoryConfiguration directoryConfiguration) {
        OpenLdapDataActionHelper.convertUserAttributes(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);
    }

    /**
     * Builds the change cutoff first, then asks the dynamic user service for the batch's DNs under
     * baseDn, restricted to entries modified since that cutoff; connection, query and
     * authentication failures propagate to the caller unchanged.
     */
    @Override
    protected List<LdapUser> getUsersForDnIdentifiers(final SyncExecution syncExecution,
                                                      final DirectoryConfiguration directoryConfiguration,
                                                      final List<String> userIdentifiersInBatch,
                                                      final String baseDn)
            throws DirectoryConnectionException, QueryException, AuthenticationException {

        // Example: a last execution at 10:00 with a replica sync difference of five minutes gives
        // 09:55, so entries stamped between 09:55 and 10:00 are fetched again in this run.
        ZonedDateTime whenChangedDate = DateUtils
                .getTimeMinusDuration(syncExecution.getLastSyncExecutionDate(), syncBatchConfiguration.getReplicaSyncDiff());

        // The cutoff is passed as an LDAP generalized-time string rather than as a ZonedDateTime.
        return openLdapDynamicUserService
                .getUsersForDnIdentifiersAndModifyDate(directoryConfiguration,
                        userIdentifiersInBatch,
                        baseDn,
                        DateUtils.formatToGeneralizedTime(whenChangedDate));
    }
}
