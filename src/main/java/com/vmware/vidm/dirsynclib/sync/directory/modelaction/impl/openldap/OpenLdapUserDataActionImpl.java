/*
 * Supplies the OpenLDAP-specific pieces of user synchronization to the inherited UserDataAction.
 * These are the transformer that turns LdapUser entries into canonical User objects, attribute
 * conversion delegated to OpenLdapDataActionHelper, and batched user lookup by DN delegated to
 * OpenLdapDynamicUserServiceImpl. The class holds no mutable state: its two fields are set once
 * through constructor injection, and the shared collaborators go straight to the superclass.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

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
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapUserTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapUserDataActionImpl extends UserDataAction {

    /**
     * Returned unchanged by getCanonicalUserTransformer, so this is the only LdapUser-to-User
     * converter this class exposes.
     */
    private final CanonicalOpenLdapUserTransformer canonicalUserTransformer;
    /**
     * Directory client used only for the DN-based batch lookup in getUsersForDnIdentifiers.
     */
    private final OpenLdapDynamicUserServiceImpl openLdapDynamicUserService;

    /**
     * Spring injects every argument. The seven shared collaborators are handed to UserDataAction,
     * and only the OpenLDAP transformer and user service are kept in this class.
     */
    @Autowired
    protected OpenLdapUserDataActionImpl(UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                                         DirectorySyncPushEngine directorySyncPushEngine,
                                         DirectorySyncDiffer directorySyncDiffer,
                                         ModelBuilderActionImpl modelBuilderAction,
                                         SyncBatchConfiguration syncBatchConfiguration,
                                         CanonicalOpenLdapUserTransformer canonicalUserTransformer,
                                         OpenLdapDynamicUserServiceImpl openLdapDynamicUserService,
                                         SyncExecutionStoringService syncExecutionStoringService,
                                         DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
              modelBuilderAction, syncBatchConfiguration, syncExecutionStoringService,
                directorySwitchProvisioningHandler);
        this.canonicalUserTransformer = canonicalUserTransformer;
        this.openLdapDynamicUserService = openLdapDynamicUserService;
    }

    @Override
    protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
        return canonicalUserTransformer;
    }

    @Override
    public void convertUserAttributes(DirectorySyncQueryConfig directorySyncQueryConfig,
                                      SyncDataAccumulator resultAccumulator,
                                      DirectoryConfiguration directoryConfiguration) {
        // All attribute mapping logic lives in the shared helper, which
        // OpenLdapDiffSyncGroupMembersActionImpl also calls, so user attributes are converted the
        // same way in both places; this override adds nothing beyond the delegation.
        OpenLdapDataActionHelper.convertUserAttributes(directorySyncQueryConfig, resultAccumulator,
                                                       directoryConfiguration);
    }

    @Override
    protected List<LdapUser> getUsersForDnIdentifiers(SyncExecution syncExecution,
                                           DirectoryConfiguration directoryConfiguration,
                                           List<String> userIdentifiersInBatch,
                                           String baseDn)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        // syncExecution is accepted to match the inherited signature but is not used here. The
        // lookup depends only on the directory configuration, the batch of DN identifiers and the
        // search base. The three checked exceptions from the service reach the caller unchanged.
        return openLdapDynamicUserService.getUsersForDnIdentifiers(directoryConfiguration, userIdentifiersInBatch, baseDn);
    }
}
