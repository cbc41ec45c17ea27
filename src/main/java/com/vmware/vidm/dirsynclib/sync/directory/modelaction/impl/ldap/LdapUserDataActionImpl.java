/*
 * Supplies the LDAP hooks for the generic user data action: the user transformer, user attribute
 * conversion and the fetch of one batch of users by DN. The constructor forwards the shared
 * collaborators to UserDataAction and keeps the LDAP user service and transformer. Conversion goes
 * through LdapConvertAttributeHelper with only the query config and the accumulator. The batch
 * fetch calls the stored service directly, passing the identifiers and base DN straight through.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap;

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

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Call this to get ldap users for a batch of user DN identifiers
 */

@Component
public class LdapUserDataActionImpl extends UserDataAction {

    /**
     * A filtered transformer from LdapUser to User; getCanonicalUserTransformer returns this
     * instance unchanged.
     */
    private final CanonicalUserTransformer canonicalUserTransformer;
    /**
     * Used directly by getUsersForDnIdentifiers; this class has no getter that could substitute
     * another service.
     */
    private final LdapDynamicUserServiceImpl ldapDynamicUserService;

    protected LdapUserDataActionImpl(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
        final DirectorySyncPushEngine directorySyncPushEngine,
        final DirectorySyncDiffer directorySyncDiffer,
        final ModelBuilderActionImpl modelBuilderAction,
        final SyncBatchConfiguration syncBatchConfiguration,
        final CanonicalUserTransformer canonicalUserTransformer,
        final LdapDynamicUserServiceImpl ldapDynamicUserService,
        final SyncExecutionStoringService syncExecutionStoringService,
        final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        // The same seven shared collaborators, in the same order, that the group actions pass to
        // their base classes; the transformer and user service stay here.
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer, modelBuilderAction,
            syncBatchConfiguration, syncExecutionStoringService, directorySwitchProvisioningHandler);
        this.canonicalUserTransformer = canonicalUserTransformer;
        this.ldapDynamicUserService = ldapDynamicUserService;
    }

    @Override
    protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
        return canonicalUserTransformer;
    }

    @Override
    protected void convertUserAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
        final SyncDataAccumulator resultAccumulator,
        final DirectoryConfiguration directoryConfiguration) {
        // The directory configuration is ignored; results go into the given accumulator.
        LdapConvertAttributeHelper.convertUserAttributes(directorySyncQueryConfig, resultAccumulator);
    }

    @Override
    protected List<LdapUser> getUsersForDnIdentifiers(final SyncExecution syncExecution,
        final DirectoryConfiguration directoryConfiguration,
        final List<String> userIdentifiersInBatch, final String baseDn)
        throws DirectoryConnectionException, QueryException, AuthenticationException {
        // The sync execution is not used. Unlike the group service calls, the identifiers come
        // before the base DN here, which matches this method's own parameter order. Exceptions
        // from the service propagate to the caller.
        return ldapDynamicUserService.getUsersForDnIdentifiers(directoryConfiguration, userIdentifiersInBatch, baseDn);
    }

}
