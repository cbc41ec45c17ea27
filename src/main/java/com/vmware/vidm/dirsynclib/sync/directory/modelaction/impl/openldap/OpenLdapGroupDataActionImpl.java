/*
 * Syncs OpenLDAP groups without their members, in batches, through the inherited GroupDataAction
 * flow. startProcessingAction does nothing when nested group members are requested. Otherwise it
 * gathers the group identifiers through OpenLdapDataActionHelper, files them under the domain DN
 * taken from the base DN, splits them into batches of the configured maximum size, and hands each
 * batch list to the inherited syncGroupsInBatches. The base class then calls back into
 * getGroupsWithoutMembersForIdentifiers, convertGroupAttributes and the service and transformer
 * getters, which route to the OpenLDAP service, transformer and helper injected through the
 * constructor.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.service.impl.openldap.OpenLdapDynamicGroupServiceImpl;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicGroupService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.differ.DirectorySyncDiffer;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.GroupDataAction;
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapGroupDataActionImpl extends GroupDataAction {

    private static final Logger log = LoggerFactory.getLogger(OpenLdapGroupDataActionImpl.class);
    private final CanonicalOpenLdapGroupTransformer canonicalGroupTransformer;
    private final OpenLdapDynamicGroupServiceImpl ldapGroupService;

    @Autowired
    protected OpenLdapGroupDataActionImpl(
            final UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
            final DirectorySyncPushEngine directorySyncPushEngine,
            final DirectorySyncDiffer directorySyncDiffer,
            final ModelBuilderActionImpl modelBuilderAction,
            final SyncBatchConfiguration syncBatchConfiguration,
            final CanonicalOpenLdapGroupTransformer canonicalGroupTransformer,
            final OpenLdapDynamicGroupServiceImpl ldapGroupService,
            final SyncExecutionStoringService syncExecutionStoringService,
            final DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler
    ) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer, modelBuilderAction,
                syncBatchConfiguration, syncExecutionStoringService, directorySwitchProvisioningHandler);
        this.canonicalGroupTransformer = canonicalGroupTransformer;
        this.ldapGroupService = ldapGroupService;
    }

    @Override
    protected void startProcessingAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
            final DirectoryConfiguration directoryConfiguration, final SyncExecution syncExecution) {
        log.info("Start sync groups with directoryId {} and tenantId {}",
                syncExecution.getLdapDirectoryConfigurationId(),
                syncExecution.getTenantId());
        // When nested members are to be fetched, this processor returns right after the start log
        // line and does not fetch or batch any groups.
        boolean shouldFetchNestedGroupsAndMembers = directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers();
        if (shouldFetchNestedGroupsAndMembers) {
            log.info("Skip GroupDataAction processor");
            return;
        }
        // The domain part of the base DN is used both as the map key and, further down, as the
        // search base passed for every batch.
        String domainDn = LdapUtils.getDomainAsDnFromDn(((LdapConfigurable)directoryConfiguration).getBaseDN());
        Map<String, List<String>> domainDnToGroupIdentifiers = new HashMap<>();
        domainDnToGroupIdentifiers.put(domainDn, OpenLdapDataActionHelper.getGroupIdentifiers(directorySyncQueryConfig, directoryConfiguration));
        // Lists.partition splits each identifier list into consecutive chunks no larger than the
        // batch size, with a shorter last chunk. For example, 250 identifiers with a batch size of
        // 100 give chunks of 100, 100 and 50. An empty list gives no chunks. Guava rejects a batch
        // size that is not positive. Copying the result into an ArrayList makes the outer list an
        // ordinary list, but each chunk is still a view over the original list.
        Map<String, List<List<String>>>  partitionedGroupDnsByDomain = domainDnToGroupIdentifiers.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, keyVal -> new ArrayList<>(
                        Lists.partition(keyVal.getValue(), syncBatchConfiguration.getUserGroupSyncMaxBatchSize()))));
        // The map holds only the one domain entry, so syncGroupsInBatches runs once with all of
        // that domain's batches.
        for (Map.Entry<String, List<List<String>>> groupDnToGroupIdentifiers: partitionedGroupDnsByDomain.entrySet()) {
            // The key is the domain DN, not a group DN, and it reaches the base class as the group
            // search base for every batch.
            String groupDn = groupDnToGroupIdentifiers.getKey();
            List<List<String>> groupIdentifiersInBatches = groupDnToGroupIdentifiers.getValue();
            syncGroupsInBatches(directorySyncQueryConfig, directoryConfiguration, groupIdentifiersInBatches, groupDn, syncExecution);
        }
    }
    @Override
    protected LdapDynamicGroupService getDynamicGroupService() {
        return ldapGroupService;
    }

    @Override
    protected CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer() {
        return canonicalGroupTransformer;
    }

    @Override
    protected void convertGroupAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
            final SyncDataAccumulator resultAccumulator,
            final DirectoryConfiguration directoryConfiguration) {
        // Attribute conversion is shared with other OpenLDAP actions through the static helper and
        // is not specific to this class.
        OpenLdapDataActionHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);
    }

    /**
     * Called by the base class once per batch. It looks up only group entries, without resolving
     * members, for the identifiers in the batch, under the given search base, which here is the
     * domain DN.
     */
    @Override
    protected List<LdapGroup> getGroupsWithoutMembersForIdentifiers(
            final SyncExecution syncExecution,
            final DirectoryConfiguration directoryConfiguration,
            final List<String> groupIdentifiersInBatch,
            final String groupBaseSearchBaseDn)
            throws DirectoryConnectionException, QueryException, AuthenticationException {
        return getDynamicGroupService().getGroupsWithoutMembersForIdentifiers(
                directoryConfiguration,
                groupBaseSearchBaseDn,
                groupIdentifiersInBatch);
    }
}
