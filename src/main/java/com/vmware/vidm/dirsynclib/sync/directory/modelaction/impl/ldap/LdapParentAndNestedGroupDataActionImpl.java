/*
 * Supplies the LDAP hooks for resolving parent and nested groups. These are the group service and
 * transformer, paged nested-group lookups by DN, fetches of groups without members, group
 * attribute conversion, and two DN-to-name maps. Paging state travels in LdapContextControls: the
 * controls go into the service, and the service's controls come back paired with the page of
 * groups. One name map is always empty. The other keys each group by its upper-cased DN, looking
 * up the name first in a default field and then in an attribute set.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap;

import com.vmware.horizon.connector.mvc.Const;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.service.impl.LdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.LdapConvertAttributeHelper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.LdapParentAndNestedGroupDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; its single constructor receives the collaborators from the
 * container.
 */
@Component
public class LdapParentAndNestedGroupDataActionImpl extends LdapParentAndNestedGroupDataAction {

    /**
     * Converts LdapGroup to Group; getCanonicalGroupTransformer returns this instance unchanged.
     */
    private final CanonicalGroupTransformer canonicalGroupTransformer;

    /**
     * Every group lookup in this class reaches this service through getDynamicGroupService rather
     * than through the field.
     */
    private final LdapDynamicGroupServiceImpl ldapDynamicGroupService;

    /**
     * The parameter order differs from the sibling actions, with the storing service and batch
     * configuration before the model builder, to match this base class's constructor.
     */
    protected LdapParentAndNestedGroupDataActionImpl(
        final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
        final DirectorySyncPushEngine directorySyncPushEngine,
        final DirectorySyncDiffer directorySyncDiffer,
        final SyncExecutionStoringService syncExecutionStoringService,
        final SyncBatchConfiguration syncBatchConfiguration,
        final ModelBuilderActionImpl modelBuilderAction,
        final CanonicalGroupTransformer canonicalGroupTransformer,
        final LdapDynamicGroupServiceImpl ldapDynamicGroupService,
        final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {

        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
                syncExecutionStoringService, syncBatchConfiguration, modelBuilderAction,
                directorySwitchProvisioningHandler);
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
    protected Pair<List<LdapGroup>, LdapContextControls> getPagedNestedGroupsForGroupsDn(
            final DirectoryConfiguration directoryConfiguration, final String baseDn, final List<String> groupsDn,
            final LdapContextControls ldapContextControls)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        // The Pair holds the page of groups on the left and, on the right, the LdapContextControls
        // returned by the service, which carry the paging state for the next request.
        return getDynamicGroupService().getPagedNestedGroupsForGroupsDn(directoryConfiguration, baseDn,
                groupsDn, ldapContextControls);
    }

    @Override
    protected List<LdapGroup> getGroupsWithoutMembersForIdentifiers(final SyncExecution syncExecution,
            final DirectoryConfiguration directoryConfiguration, final List<String> groupIdentifiersInBatch,
            final String groupBaseSearchBaseDn, final DirectorySyncQueryConfig directorySyncQueryConfig)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        // Neither the sync execution nor the query config is used; the base DN is passed before
        // the identifier list, the reverse of this method's own parameter order.
        return getDynamicGroupService().getGroupsWithoutMembersForIdentifiers(directoryConfiguration,
                groupBaseSearchBaseDn, groupIdentifiersInBatch);
    }

    @Override
    protected void convertGroupAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
        final SyncDataAccumulator resultAccumulator, final DirectoryConfiguration directoryConfiguration) {
        // Only the query config and the accumulator matter; the directory configuration is
        // ignored.
        LdapConvertAttributeHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator);
    }

    @Override
    protected Map<String, String> getDnsToGroupNames(
            final DirectoryConfiguration directoryConfiguration, final List<LdapGroup> ldapGroups) {
        // Returns a new, empty, mutable map on every call, whatever configuration or groups are
        // passed in.
        return new HashMap<>();
    }

    @Override
    protected Map<String, String> mapGroupDnToGroupNameForLdapGroups(final DirectoryConfiguration directoryConfiguration,
        final List<LdapGroup> ldapGroups) {
        // Keys are upper-cased DNs, so DNs that differ only in letter case share one key and the
        // later group's name overwrites the earlier one; for example "cn=Admins,ou=Groups" and
        // "CN=ADMINS,OU=GROUPS" both become "CN=ADMINS,OU=GROUPS". The upper-casing uses the
        // default locale.
        Map<String, String> mappedGroupsDnToGroupName = new HashMap<>();
        for (LdapGroup dnGroup : ldapGroups) {
            // The first lookup uses the name of the sAMAccountName constant in
            // LdapObject.DefaultFields.
            String samAccountName = dnGroup.getOneAttributeValue(LdapObject.DefaultFields.sAMAccountName.name());
            if(samAccountName == null){
                // Falls back to the attribute set under the sAMAccountName name from
                // Const.DefaultAttributeNamesInAd; if that set is empty too, the map entry holds
                // null, which HashMap allows.
                samAccountName = getSamAccountNameFromAttributes(dnGroup);
            }
            mappedGroupsDnToGroupName.put(dnGroup.getGroupDn().toUpperCase(), samAccountName);
        }
        return mappedGroupsDnToGroupName;
    }

    private String getSamAccountNameFromAttributes(LdapGroup ldapGroup){
        // A group may carry several values for this attribute, so the result is a set rather than
        // a single string.
        Set<String> samAccountNames = ldapGroup.getAttribute(Const.DefaultAttributeNamesInAd.sAMAccountName.name());
        String samAccountName = null;
        if(!samAccountNames.isEmpty()){
            // Takes whichever element the set's iterator yields first; with more than one value,
            // this code does not decide which one that is.
            samAccountName = samAccountNames.iterator().next();
        }
        // Null means the set was empty and no name was found.
        return samAccountName;
    }
}
