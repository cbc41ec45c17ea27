/*
 * Plugs LDAP behaviour into the generic group data action by supplying its hooks: which dynamic
 * group service and group transformer to use, how group attributes are converted, and how a batch
 * of groups is fetched without members. The constructor forwards the shared sync collaborators to
 * GroupDataAction and keeps only the two LDAP-specific ones. Attribute conversion is delegated to
 * LdapConvertAttributeHelper, and group lookups go through getDynamicGroupService, so the same
 * service instance answers both the getter and the fetch.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap;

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

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapGroupDataActionImpl extends GroupDataAction {

    /**
     * Its type parameters mark it as a conversion from LdapGroup to Group;
     * getCanonicalGroupTransformer returns this same instance on every call.
     */
    private final CanonicalGroupTransformer canonicalGroupTransformer;
    /**
     * Stored as the concrete implementation type but exposed only through the
     * LdapDynamicGroupService interface returned by getDynamicGroupService.
     */
    private final LdapDynamicGroupServiceImpl ldapDynamicGroupService;

    @Autowired
    protected LdapGroupDataActionImpl(final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
        final DirectorySyncPushEngine directorySyncPushEngine,
        final DirectorySyncDiffer directorySyncDiffer,
        final ModelBuilderActionImpl modelBuilderAction,
        final SyncBatchConfiguration syncBatchConfiguration,
        final CanonicalGroupTransformer canonicalGroupTransformer,
        final LdapDynamicGroupServiceImpl ldapDynamicGroupService,
        final SyncExecutionStoringService syncExecutionStoringService,
        final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        // Seven of the nine arguments go to the base class in the order its constructor declares;
        // only the transformer and the dynamic group service are stored in this class.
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
    protected void convertGroupAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
        final SyncDataAccumulator resultAccumulator,
        final DirectoryConfiguration directoryConfiguration) {
        // The directory configuration is not used: the conversion depends only on the query config
        // and writes through the accumulator it is given.
        LdapConvertAttributeHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator);
    }

    @Override
    protected List<LdapGroup> getGroupsWithoutMembersForIdentifiers(final SyncExecution syncExecution,
        final DirectoryConfiguration directoryConfiguration,
        final List<String> groupIdentifiersInBatch,
        final String groupBaseSearchBaseDn)
        throws DirectoryConnectionException, QueryException, AuthenticationException {
        // Reaches the service through the getter rather than the field, so an override of
        // getDynamicGroupService would change which service answers. The sync execution is not
        // used, and the base DN is passed before the identifier list, the reverse of this method's
        // own parameter order. Exceptions from the service propagate to the caller.
        return getDynamicGroupService().getGroupsWithoutMembersForIdentifiers(directoryConfiguration, groupBaseSearchBaseDn,
            groupIdentifiersInBatch);
    }

}
