/*
 * Syncs the parent and nested groups of the selected OpenLDAP groups, and does nothing when nested
 * group fetching is off. startProcessingAction collects the DNs of every mapped group across all
 * identity groups. It keys that list under the domain DN derived from the configured base DN and
 * passes it to the inherited syncParentAndNestedGroupsInBatches. The overrides supply the OpenLDAP
 * group service and transformer, page nested groups through that service, and rewrite batch
 * identifiers by config before a member-less group lookup. They also build DN-to-name maps from
 * group attributes.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.LdapParentAndNestedGroupDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ModelBuilderActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OpenLdapParentAndNestedGroupDataActionImpl for processing the nested groups. We skip this if the config is false
 */
@Component
public class OpenLdapParentAndNestedGroupDataActionImpl extends LdapParentAndNestedGroupDataAction {
    private final static Logger logger = LoggerFactory.getLogger(OpenLdapParentAndNestedGroupDataActionImpl.class);
    private final CanonicalOpenLdapGroupTransformer canonicalGroupTransformer;
    private final OpenLdapDynamicGroupServiceImpl openLdapDynamicGroupService;

    /**
     * The same batch configuration is passed to the super constructor and also stored here, where
     * subclasses can read it.
     */
    protected final SyncBatchConfiguration syncBatchConfiguration;

    /**
     * The shared collaborators go to LdapParentAndNestedGroupDataAction. The OpenLDAP group
     * transformer and dynamic group service stay here for the getter overrides.
     */
    @SuppressWarnings("checkstyle:parametername")
    protected OpenLdapParentAndNestedGroupDataActionImpl(final UserGroupDirectorySyncOperations
                                                                 userGroupDirectorySyncOperations,
                            final DirectorySyncPushEngine directorySyncPushEngine,
                            final DirectorySyncDiffer directorySyncDiffer,
                            final SyncExecutionStoringService syncExecutionStoringService,
                            final SyncBatchConfiguration syncBatchConfiguration,
                            final ModelBuilderActionImpl modelBuilderAction,
                            final CanonicalOpenLdapGroupTransformer canonicalGroupTransformer,
                            final OpenLdapDynamicGroupServiceImpl openLdapDynamicGroupService,
                            final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
                syncExecutionStoringService, syncBatchConfiguration, modelBuilderAction,
                directorySwitchProvisioningHandler);
        this.canonicalGroupTransformer = canonicalGroupTransformer;
        this.openLdapDynamicGroupService = openLdapDynamicGroupService;
        this.syncBatchConfiguration = syncBatchConfiguration;
    }

    /**
     * Main method for running processing. Processing begins here.
     *
     * @param directorySyncQueryConfig
     * @param directoryConfiguration
     * @param syncExecution
     */
    @Override
    protected void startProcessingAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final DirectoryConfiguration directoryConfiguration,
                                         final SyncExecution syncExecution) {
        logger.info("Start processing direct and nested groups");
        // The flag is checked before anything else, so no group DNs are gathered and no directory
        // queries are made when nested fetching is disabled.
        if (!directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers()) {
            logger.info("Skip processing nested groups");
            return;
        }
        // Only one put is made into this map, so the loop below runs at most once.
        Map<String, List<String>> domainDnToGroupIdentifiers = new HashMap<>();

        // Flattens the mapped group data of all identity groups into one list of DNs. No
        // deduplication is done at this step.
        List<String> selectedGroupsDn = directorySyncQueryConfig.getGroupQueryConfig().getIdentityGroupInfo()
                .values()
                .stream()
                .flatMap(ldapIdentityGroup -> ldapIdentityGroup
                        .getMappedGroupData()
                        .stream()
                        .map(ldapMappedGroupData -> ldapMappedGroupData
                                .getMappedGroup()
                                .getDn()))
                .collect(Collectors.toList());

        // The key is the domain DN derived from the configured base DN, not a group DN.
        domainDnToGroupIdentifiers.put(LdapUtils.getDomainAsDnFromDn(((LdapConfigurable) directoryConfiguration)
                .getBaseDN()), selectedGroupsDn);

        for (Map.Entry<String, List<String>> groupDnToGroupIdentifiers : domainDnToGroupIdentifiers.entrySet()) {
            // Despite its name, groupDn holds the domain DN key set above.
            String groupDn = groupDnToGroupIdentifiers.getKey();
            // The DNs are copied into a new ArrayList, so the batch logic gets its own list and
            // the map value is left as built.
            List<String> groupDns = new ArrayList<>(groupDnToGroupIdentifiers.getValue());
            syncParentAndNestedGroupsInBatches(
                    groupDn,
                    groupDns,
                    directoryConfiguration,
                    directorySyncQueryConfig,
                    syncExecution);
        }
    }

    @Override
    protected LdapDynamicGroupService getDynamicGroupService() {
        return openLdapDynamicGroupService;
    }

    @Override
    protected CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer() {
        return canonicalGroupTransformer;
    }

    @Override
    protected void convertGroupAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
                                          final SyncDataAccumulator resultAccumulator,
                                          final DirectoryConfiguration directoryConfiguration) {
        OpenLdapDataActionHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator,
                directoryConfiguration);
    }

    @Override
    /**
     * Here we need to retrieve the all the nested groups for a given groupDn and the current controls
     *
     * @param directoryConfiguration - configuration for ldap
     * @param baseDn - base DN on which we are processing
     * @param groupsDn - list of all groups DN
     * @param ldapContextControls - provides paging plus other info
     * @return list of all the nested groups for the group, passed in as the arg
     */
    protected Pair<List<LdapGroup>, LdapContextControls> getPagedNestedGroupsForGroupsDn(
            final DirectoryConfiguration directoryConfiguration,
            final String baseDn,
            final List<String> groupsDn,
            final LdapContextControls ldapContextControls)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        // Goes through getDynamicGroupService, which here is the OpenLDAP group service. The
        // result pairs the groups with the LdapContextControls the service returns, which carry
        // the paging state.
        return getDynamicGroupService().getPagedNestedGroupsForGroupsDn(directoryConfiguration, baseDn, groupsDn,
                ldapContextControls);
    }

    /**
     * @param syncExecution - not used
     * @param directoryConfiguration - directory configuration
     * @param groupIdentifiersInBatch - groups to process in this batch
     * @param groupBaseSearchBaseDn - base DN under which the groups are searched
     * @param directorySyncQueryConfig - query config
     * @return - the LDAP groups, without members, for these identifiers
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    @Override
    protected List<LdapGroup> getGroupsWithoutMembersForIdentifiers(final SyncExecution syncExecution,
                                                                    final DirectoryConfiguration directoryConfiguration,
                                                                    final List<String> groupIdentifiersInBatch,
                                                                    final String groupBaseSearchBaseDn,
                                                                    final DirectorySyncQueryConfig directorySyncQueryConfig)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        // The batch identifiers are rewritten through OpenLdapDataActionHelper according to the
        // query and directory config. The search then uses those identifiers rather than the raw
        // batch.
        List<String> groupIdentifiersBasedOnConfiguration = OpenLdapDataActionHelper
                .getGroupIdentifiers(directorySyncQueryConfig, directoryConfiguration, groupIdentifiersInBatch);
        return getDynamicGroupService().getGroupsWithoutMembersForIdentifiers(directoryConfiguration,
                groupBaseSearchBaseDn, groupIdentifiersBasedOnConfiguration);
    }

    @Override
    protected Map<String, String> mapGroupDnToGroupNameForLdapGroups(final DirectoryConfiguration directoryConfiguration,
                                                                     final List<LdapGroup> ldapGroups) {
        // The cast throws ClassCastException if the configuration is not OpenLdapConfigurable.
        // getDnsToGroupNames instead checks the type first.
        OpenLdapConfigurable openLdapConfigurable = (OpenLdapConfigurable) directoryConfiguration;
        Map<String, String> mappedGroupsDnToGroupName = new HashMap<>();
        for (LdapGroup ldapGroup : ldapGroups) {
            // The name stays null when neither attribute has a value, so the returned map can hold
            // null values.
            String samAccountName = null;
            // Fall back to the group search attribute when the first lookup gives no value
            Set<String> names = ldapGroup.getAttribute(openLdapConfigurable.getGroupObjectQueryFilter());
            // The group search attribute is read only when the first attribute gives no values.
            if (names.isEmpty()) {
                names = ldapGroup.getAttribute(openLdapConfigurable.getGroupSearchAttribute());
            }
            if (!names.isEmpty()) {
                // When the attribute has several values, only the first one the Set's iterator
                // yields is kept.
                samAccountName = names.iterator().next();
            }
            // Keys are upper-cased DNs, for example cn=Admins,dc=x becomes CN=ADMINS,DC=X, so
            // callers must look up with upper-case DNs. Two groups whose DNs differ only in case
            // collapse into one entry, and the last one wins.
            mappedGroupsDnToGroupName.put(ldapGroup.getGroupDn().toUpperCase(), samAccountName);
        }

        return mappedGroupsDnToGroupName;
    }

    @Override
    protected Map<String, String> getDnsToGroupNames(final DirectoryConfiguration directoryConfiguration,
                                                     final List<LdapGroup> ldapGroups) {
        Map<String, String> dnsToGroupNames = new HashMap<>();
        // Any configuration that is not an OpenLdapDirectoryConfiguration yields an empty map
        // instead of an exception.
        if (directoryConfiguration instanceof OpenLdapDirectoryConfiguration) {
            OpenLdapDirectoryConfiguration openLdapConfigurable = (OpenLdapDirectoryConfiguration) directoryConfiguration;
            // A three-argument collect into a HashMap is used because HashMap.put accepts null
            // values, whereas Collectors.toMap throws on a null value. Groups lacking the
            // identifying attribute therefore map to null. Keys keep their original case here, and
            // a duplicate DN keeps the last group's value.
            dnsToGroupNames = ldapGroups.stream()
                    .collect(HashMap::new, (m, v) -> m.put(v.getDistinguishedName(), v.getOneAttributeValue(openLdapConfigurable.getUniquelyIdentifiableAttributeForGroup())), HashMap::putAll);
        }

        return dnsToGroupNames;
    }
}
