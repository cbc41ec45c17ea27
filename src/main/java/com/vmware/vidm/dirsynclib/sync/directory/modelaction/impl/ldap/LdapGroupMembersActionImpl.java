/*
 * Supplies the LDAP hooks that the generic group-members action needs to resolve a group's
 * members, which can be either users or groups. It therefore carries both the user side (dynamic
 * user service and filtered user transformer) and the group side (dynamic group service and group
 * transformer). The constructor forwards the shared collaborators to GroupMembersAction and stores
 * the four LDAP-specific ones. Each getter returns its stored instance unchanged. Attribute
 * conversion runs the user and then the group conversion against one accumulator.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicUserServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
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

import org.springframework.stereotype.Component;

/**
 * Call this to get ldap AD users for members for groups
 */

@Component
public class LdapGroupMembersActionImpl extends GroupMembersAction {

    /**
     * A filtered transformer from LdapUser to User, returned as-is by getCanonicalUserTransformer.
     */
    private final CanonicalUserTransformer canonicalUserTransformer;
    /**
     * Converts LdapGroup to Group for members that are themselves groups;
     * getCanonicalGroupTransformer returns it unchanged.
     */
    private final CanonicalGroupTransformer canonicalGroupTransformer;
    /**
     * Held as the concrete class and exposed as the LdapDynamicUserService interface through
     * getDynamicUserService.
     */
    private final LdapDynamicUserServiceImpl ldapDynamicUserService;
    /**
     * Held as the concrete class and exposed as the LdapDynamicGroupService interface through
     * getDynamicGroupService.
     */
    private final LdapDynamicGroupServiceImpl ldapDynamicGroupService;

    protected LdapGroupMembersActionImpl(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
        final DirectorySyncPushEngine directorySyncPushEngine,
        final DirectorySyncDiffer directorySyncDiffer,
        final ModelBuilderActionImpl modelBuilderAction,
        final SyncBatchConfiguration syncBatchConfiguration,
        final CanonicalUserTransformer canonicalUserTransformer,
        final CanonicalGroupTransformer canonicalGroupTransformer,
        final LdapDynamicUserServiceImpl ldapDynamicUserService,
        final LdapDynamicGroupServiceImpl ldapDynamicGroupService,
        final SyncExecutionStoringService syncExecutionStoringService,
        final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        // The same seven shared collaborators, in the same order, that the group data action
        // passes to its base class.
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer, modelBuilderAction,
            syncBatchConfiguration, syncExecutionStoringService, directorySwitchProvisioningHandler);
        this.canonicalUserTransformer = canonicalUserTransformer;
        this.canonicalGroupTransformer = canonicalGroupTransformer;
        this.ldapDynamicUserService = ldapDynamicUserService;
        this.ldapDynamicGroupService = ldapDynamicGroupService;
    }

    @Override
    protected LdapDynamicUserService getDynamicUserService() {
        return ldapDynamicUserService;
    }

    @Override
    protected CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer() {
        return canonicalUserTransformer;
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
    protected void convertAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
        final SyncDataAccumulator resultAccumulator, final DirectoryConfiguration directoryConfiguration) {
        // User and group attributes are both converted because a group's members can be of either
        // kind; both helpers write into the same accumulator, users first. The directory
        // configuration is not used.
        LdapConvertAttributeHelper.convertUserAttributes(directorySyncQueryConfig, resultAccumulator);
        LdapConvertAttributeHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator);
    }
}
