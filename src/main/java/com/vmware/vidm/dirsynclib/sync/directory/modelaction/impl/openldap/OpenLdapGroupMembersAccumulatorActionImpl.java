/*
 * Resolves the members of the groups chosen for membership-only sync and adds the members, in
 * canonical form, to the sync accumulator. doAction seeds an OpenLdapGraphDataProcessor with the
 * already accumulated groups that match the requested identifiers, along with the users
 * accumulated so far. It then keeps fetching the processor's searchable member DNs in batches and
 * feeding the users and groups it gets back into the processor. With nested fetching off it stops
 * after one round, so only direct members are read. Finally the collected groups and users are
 * transformed and added to the accumulator.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.google.common.collect.Sets;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.GroupMembersAccumulatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.AbstractModelAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.data.fetchers.openldap.BatchedUserGroupDataFetcherForOpenLdap;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapGroupTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalOpenLdapUserTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapGroupMembersAccumulatorActionImpl extends AbstractModelAction implements GroupMembersAccumulatorAction {
    private static final Logger logger = LoggerFactory.getLogger(OpenLdapGroupMembersAccumulatorActionImpl.class);

    @Autowired
    private CanonicalOpenLdapGroupTransformer canonicalGroupTransformer;

    @Autowired
    private CanonicalOpenLdapUserTransformer canonicalUserTransformer;

    @Autowired
    private BatchedUserGroupDataFetcherForOpenLdap batchedUserGroupDataFetcherForOpenLdap;

    @Override
    public void doAction(
            final DirectorySyncQueryConfig directorySyncQueryConfig,
            final DirectoryConfiguration directoryConfiguration,
            final SyncDataAccumulator resultAccumulator) {
        logger.info("Initiating OpenLdap Group Membership fetch");
        OpenLdapConfigurable openLdapConfiguration = (OpenLdapConfigurable) directoryConfiguration;
        String domainDn = LdapUtils.getDomainAsDnFromDn(((LdapConfigurable)directoryConfiguration).getBaseDN());
        // A hash set gives constant-time membership checks. It is compared against upper-cased
        // group DNs, so an identifier matches only if it is stored in upper case.
        Set<String> groupsForMembershipSearch = Sets.newHashSet(directorySyncQueryConfig.getGroupQueryConfig()
                .getGroupIdentifiersToFetchMembersOnly());
        // Only groups already in the accumulator can seed the search. A requested identifier with
        // no accumulated group adds nothing.
        List<Group> initialGroupsForMembershipSearch = resultAccumulator
                .getGroups()
                .stream()
                .filter(group -> groupsForMembershipSearch.contains(group.getDistinguishedName().toUpperCase()))
                .collect(Collectors.toList());
        // Passing the accumulated users lets the processor take into account users that were
        // already fetched.
        OpenLdapGraphDataProcessor openLdapGraphDataProcessor = new OpenLdapGraphDataProcessor(
                initialGroupsForMembershipSearch,
                resultAccumulator.getUsers(),
                openLdapConfiguration
        );
        // Each round fetches whatever the processor currently reports as searchable and lets it
        // recompute that set, so the loop ends once a round leaves nothing new to search.
        while(!openLdapGraphDataProcessor.getSearchableMembers().isEmpty()) {
            Map<String, List<String>> domainDnToUserGroupDns = new HashMap<>();
            // The searchable set is copied into a new list, so the fetcher's input does not change
            // while the processor updates its own set.
            domainDnToUserGroupDns.put(domainDn, new ArrayList<>(openLdapGraphDataProcessor.getSearchableMembers()));
            Pair<List<LdapUser>, List<LdapGroup>> fetchedUsersAndGroups = batchedUserGroupDataFetcherForOpenLdap.getUsersAndGroups(
                    domainDnToUserGroupDns,
                    directoryConfiguration
            );
            // The pair holds users on the left and groups on the right, so the order is swapped
            // here to match the processor's groups-then-users parameters.
            openLdapGraphDataProcessor.accumulateFetchedEntitiesAndUpdateSearchableMembers(
                    fetchedUsersAndGroups.getRight(),
                    fetchedUsersAndGroups.getLeft());
            // With nested fetching off, the loop always runs exactly one round when there is
            // anything to search, so only the seed groups' direct members are collected.
            if (!directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers()) {
                break;
            }
        }

        resultAccumulator.accumulateGroups(canonicalGroupTransformer.transform(openLdapGraphDataProcessor.getCollectedGroups(), directoryConfiguration));
        // Users go through filterAndTransform with the query config, so some collected users may
        // be filtered out, while collected groups are transformed without a filter.
        resultAccumulator.accumulateUsers(canonicalUserTransformer.filterAndTransform(openLdapGraphDataProcessor.getCollectedUsers(), directorySyncQueryConfig, directoryConfiguration));
    }
}
