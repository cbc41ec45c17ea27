/*
 * Expands the membership of the configured groups and adds the members it finds to the sync
 * accumulator. Only groups already present in the accumulator whose DN is listed for member
 * fetching are used as starting points. A GraphDataProcessor, seeded with those groups and the
 * users already accumulated, yields the member DNs not yet known. Each loop pass fetches them per
 * domain through the batched fetcher and feeds the results back in. When nested fetching is off,
 * the loop stops after one pass. The collected groups, the filtered users and the
 * FSP-to-parent-group map are then accumulated.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.google.common.collect.Sets;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.GraphDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.GroupMembersAccumulatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.data.fetchers.BatchedUserGroupDataFetcherForDistinguishedNames;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalFilteredObjectTransformer;
import com.vmware.vidm.dirsynclib.sync.directory.transformers.CanonicalObjectTransformer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractGroupMembersAccumulatorAction extends AbstractModelAction
        implements GroupMembersAccumulatorAction {

    @Override
    public void doAction(
            DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration,
            SyncDataAccumulator resultAccumulator) {
        logger.info("Started fetching group members for configured group DNs");
        Set<String> groupsForMembershipSearch = Sets.newHashSet(
                directorySyncQueryConfig.getGroupQueryConfig().getGroupIdentifiersToFetchMembersOnly());

        // The DN match is exact and case-sensitive, so a configured group that has not been
        // accumulated yet is never expanded.
        List<Group> initialGroupsForMembershipSearch = resultAccumulator.getGroups()
                .stream()
                .filter(group -> groupsForMembershipSearch.contains(group.getDistinguishedName()))
                .collect(Collectors.toList());

        // Passing the accumulated users marks them as known, so members that are already
        // accumulated users are not fetched again.
        GraphDataProcessor graphDataProcessor =
                new GraphDataProcessor(initialGroupsForMembershipSearch, resultAccumulator.getUsers());

        // Ends when a pass finds no new groups, which also keeps cyclic nesting from looping
        // forever.
        while (!graphDataProcessor.getSearchableMembers().isEmpty()) {
            Map<String, List<String>> domainDnToUserGroupDns =
                    getFilteredDomainDnToGroupDnsForSelectedDomains(
                            graphDataProcessor.getSearchableMembers(), directoryConfiguration,
                            directorySyncQueryConfig.getSelectedDomainNames());

            // The pair holds users on the left and groups on the right; the next call takes groups
            // first, hence the swapped order.
            Pair<List<LdapUser>, List<LdapGroup>> fetchedUsersAndGroups =
                    batchedUserGroupDataFetcherForDistinguishedNames
                            .getUsersAndGroups(domainDnToUserGroupDns, directoryConfiguration);
            graphDataProcessor.accumulateFetchedEntitiesAndUpdateSerchableMembers(
                    fetchedUsersAndGroups.getRight(), fetchedUsersAndGroups.getLeft());

            // With nested fetching off, only the direct members of the starting groups are
            // fetched.
            if (!directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers()) {
                break;
            }
        }

        // The collected lists hold only newly fetched objects, so the starting groups and known
        // users are not accumulated again.
        List<Group> memberGroups = getCanonicalGroupTransformer()
                .transform(graphDataProcessor.getCollectedGroups(), directoryConfiguration);

        // Unlike groups, users also pass through a filter driven by the query config, so some
        // fetched users may not be accumulated.
        List<User> memberUsers = getCanonicalUserTransformer()
                .filterAndTransform(graphDataProcessor.getCollectedUsers(),
                        directorySyncQueryConfig, directoryConfiguration);

        Map<String, Set<String>> fspsToParentGroups =
                graphDataProcessor.getCollectedFspSidsToParentGroupDns();

        resultAccumulator.accumulateGroups(memberGroups);
        resultAccumulator.accumulateUsers(memberUsers);
        resultAccumulator.accumulateFspSidsToParentGroupDns(fspsToParentGroups);

        logGroupMembersData(memberGroups, memberUsers, fspsToParentGroups);
    }

    /**
     * Injected fetcher that splits DNs per domain into batches and returns the users and groups it
     * finds.
     */
    @Autowired
    private BatchedUserGroupDataFetcherForDistinguishedNames
            batchedUserGroupDataFetcherForDistinguishedNames;

    /**
     * Counts are logged at info, and the full user, group and FSP details only at debug.
     */
    private void logGroupMembersData(List<Group> memberGroups, List<User> memberUsers,
            Map<String, Set<String>> fspsToParentGroups) {
        logger.info("Retrieved {} users, {} groups and {} FSPs while fetching group members",
                memberUsers.size(), memberGroups.size(), fspsToParentGroups.size());

        logger.debug("Retrieved users while fetching group members {}",
                memberUsers.stream().map(User::toString).collect(Collectors.toList()));
        logger.debug("Retrieved groups while fetching group members {}",
                memberGroups.stream().map(Group::toString).collect(Collectors.toList()));

        for (Map.Entry<String, Set<String>> fspToParentGroups : fspsToParentGroups.entrySet()) {
            logger.debug("For the fsp : {}, retrieved groups {}", fspToParentGroups.getKey(),
                    fspToParentGroups.getValue());
        }
    }

    private static final Logger logger =
            LoggerFactory.getLogger(AbstractGroupMembersAccumulatorAction.class);

    /**
     * Converts the fetched member groups into canonical groups.
     */
    protected abstract CanonicalObjectTransformer<LdapGroup, Group> getCanonicalGroupTransformer();

    /**
     * Filters and converts the fetched member users using the query config.
     */
    protected abstract CanonicalFilteredObjectTransformer<LdapUser, User> getCanonicalUserTransformer();
}
