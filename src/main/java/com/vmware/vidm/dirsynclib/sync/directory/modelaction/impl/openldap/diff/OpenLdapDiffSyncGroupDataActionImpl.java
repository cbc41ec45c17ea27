/*
 * Runs the group phase of an OpenLDAP diff sync. It gathers the selected group identifiers, splits
 * them into fixed-size batches, and hands the batches to the inherited syncGroupsInBatches under
 * one domain DN. The getGroupsWithoutMembersForIdentifiers override restricts group fetching to a
 * change window: the last sync execution date pulled back by the configured replica sync diff,
 * sent as an LDAP generalized-time value. Group lookup goes through
 * OpenLdapDynamicGroupServiceImpl, and conversion to canonical Group objects goes through
 * CanonicalOpenLdapGroupTransformer. Attribute mapping is shared with the other OpenLDAP actions
 * through OpenLdapDataActionHelper.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.diff;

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
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapDataActionHelper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.provisioning.DirectorySwitchProvisioningHandler;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncPushEngine;
import com.vmware.vidm.dirsynclib.sync.service.SyncExecutionStoringService;
import com.vmware.vidm.dirsynclib.utils.DateUtils;

import java.time.ZonedDateTime;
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
public class OpenLdapDiffSyncGroupDataActionImpl extends GroupDataAction {
    private final static Logger log = LoggerFactory.getLogger(OpenLdapDiffSyncGroupDataActionImpl.class);

    private final CanonicalOpenLdapGroupTransformer canonicalGroupTransformer;
    /**
     * Exposed through getDynamicGroupService. getGroupsWithoutMembersForIdentifiers also reaches
     * it through that getter rather than through this field directly.
     */
    private final OpenLdapDynamicGroupServiceImpl ldapGroupService;

    /**
     * Takes the same shared collaborators as the user action. Only the group transformer and the
     * group service are kept locally; the rest go to GroupDataAction.
     */
    @Autowired
    protected OpenLdapDiffSyncGroupDataActionImpl(UserGroupDirectorySyncOperations userGroupDirectorySyncOperations,
                                                  DirectorySyncPushEngine directorySyncPushEngine,
                                                  DirectorySyncDiffer directorySyncDiffer,
                                                  ModelBuilderActionImpl modelBuilderAction,
                                                  SyncBatchConfiguration syncBatchConfiguration,
                                                  CanonicalOpenLdapGroupTransformer canonicalGroupTransformer,
                                                  OpenLdapDynamicGroupServiceImpl ldapGroupService,
                                                  SyncExecutionStoringService syncExecutionStoringService,
                                                  DirectorySwitchProvisioningHandler directorySwitchProvisioningHandler) {
        super(userGroupDirectorySyncOperations, directorySyncPushEngine, directorySyncDiffer,
              modelBuilderAction, syncBatchConfiguration, syncExecutionStoringService,
                directorySwitchProvisioningHandler);
        this.canonicalGroupTransformer = canonicalGroupTransformer;
        this.ldapGroupService = ldapGroupService;
    }

    @Override
    protected void startProcessingAction(DirectorySyncQueryConfig directorySyncQueryConfig,
                                         DirectoryConfiguration directoryConfiguration,
                                         SyncExecution syncExecution) {
        log.info("Start diff sync groups with directoryId {} and tenantId {}",
                syncExecution.getLdapDirectoryConfigurationId(), syncExecution.getTenantId());
        // The cast requires an LDAP-style configuration, so any other DirectoryConfiguration fails
        // here with ClassCastException. The domain DN derived from the base DN becomes the only
        // key of the map below, so all selected groups are searched under that one domain root.
        String domainDn = LdapUtils.getDomainAsDnFromDn(((LdapConfigurable)(directoryConfiguration)).getBaseDN());
        Map<String, List<String>> domainDnToGroupIdentifiers = new HashMap<>();
        // Exactly one entry is put. The map and the stream that follows therefore always yield one
        // domain and one call to syncGroupsInBatches.
        domainDnToGroupIdentifiers.put(domainDn, OpenLdapDataActionHelper.getGroupIdentifiers(
                                                                                  directorySyncQueryConfig,
                                                                                  directoryConfiguration));
        // Guava's Lists.partition cuts the list into consecutive slices of the max batch size,
        // with a shorter final slice. For example, 250 identifiers with a batch size of 100 give
        // slices of 100, 100 and 50. The slices are views over the helper's list, so that list
        // must stay unchanged while batches run. An empty list yields no slices, and a batch size
        // of zero or less makes partition throw.
        Map<String, List<List<String>>> partitionedGroupDnsByDomain = domainDnToGroupIdentifiers.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        keyVal -> new ArrayList<>(Lists.partition(keyVal.getValue(),
                                syncBatchConfiguration.getUserGroupSyncMaxBatchSize()))));

        for (Map.Entry<String, List<List<String>>> groupDnToGroupIdentifiers : partitionedGroupDnsByDomain.entrySet()) {
            // Despite the variable name, this key is the domain DN computed above. It is passed on
            // as the search base for every batch.
            String groupDn = groupDnToGroupIdentifiers.getKey();
            List<List<String>> groupIdentifiersInBatches = groupDnToGroupIdentifiers.getValue();
            syncGroupsInBatches(directorySyncQueryConfig, directoryConfiguration, groupIdentifiersInBatches, groupDn,
                    syncExecution);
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
    protected void convertGroupAttributes(DirectorySyncQueryConfig directorySyncQueryConfig,
                                          SyncDataAccumulator resultAccumulator,
                                          DirectoryConfiguration directoryConfiguration) {
        OpenLdapDataActionHelper.convertGroupAttributes(directorySyncQueryConfig, resultAccumulator, directoryConfiguration);
    }

    @Override
    protected List<LdapGroup> getGroupsWithoutMembersForIdentifiers(SyncExecution syncExecution,
                                                         DirectoryConfiguration directoryConfiguration,
                                                         List<String> groupIdentifiersInBatch,
                                                         String groupBaseSearchBaseDn)
            throws DirectoryConnectionException, QueryException, AuthenticationException  {
        // The lower bound of the change window is the previous run's date minus the replica sync
        // diff. For example, a last run at 10:00 with a 15-minute diff gives a threshold of 09:45.
        ZonedDateTime whenChangedDate = DateUtils.getTimeMinusDuration(syncExecution.getLastSyncExecutionDate(),
                syncBatchConfiguration.getReplicaSyncDiff());
        // The threshold goes to the group service's modify-date query as an LDAP generalized-time
        // string, together with the batch and the search base. Groups come back without their
        // members, as the method name states.
        return getDynamicGroupService().getGroupsWithoutMembersForIdentifiersAndModifyDate(directoryConfiguration, groupBaseSearchBaseDn,
                                                                                           groupIdentifiersInBatch, DateUtils.formatToGeneralizedTime(whenChangedDate));
    }
}
