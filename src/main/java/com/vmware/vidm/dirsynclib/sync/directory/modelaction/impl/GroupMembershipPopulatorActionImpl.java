/*
 * Runs the membership passes over one shared accumulator, then logs the result. doAction builds an
 * LdapGraphDataMembershipPopulator from the query config and the accumulator, and runs its two
 * passes in a fixed order. logMemberships then reads the same accumulator, so its counts and
 * member lists reflect whatever the passes left there.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.GroupMembershipPopulatorAction;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds memberships over a whole accumulator in one call, with no paging. Group-to-group
 * memberships are processed before user-to-group memberships.
 */
@Component
public class GroupMembershipPopulatorActionImpl implements GroupMembershipPopulatorAction {
    private static final Logger logger = LoggerFactory.getLogger(GroupMembershipPopulatorActionImpl.class);

    @Override
    public void doAction(final DirectorySyncQueryConfig directorySyncQueryConfig, DirectoryConfiguration directoryConfiguration,
                         final SyncDataAccumulator resultAccumulator) {
        logger.info("Started populating memberships");
        // A new populator is built on each call, so no populator state carries from one call to
        // the next. The directory configuration is not passed to it.
        LdapGraphDataMembershipPopulator graphDataMembershipPopulator = new LdapGraphDataMembershipPopulator(
                directorySyncQueryConfig, resultAccumulator);
        // The group-to-group pass runs first and the user-to-group pass second. Both run on the
        // same accumulator the caller passed in.
        graphDataMembershipPopulator.processGroupGroupMemberships();
        graphDataMembershipPopulator.processUserGroupMemberships();
        // Logging comes after both passes, so the debug listing shows the memberships as they
        // stand once both passes are done.
        logMemberships(resultAccumulator);
        logger.info("Finished populating memberships");
    }

    /**
     * Totals go to info. The member listing, and the external ID to user map it needs, is built
     * only when debug logging is on.
     */
    private void logMemberships(SyncDataAccumulator resultAccumulator) {
        logger.info("Total number of users from directory before validation {} ", resultAccumulator.getUsers().size());
        logger.info("Total number of groups from directory before validation {} ", resultAccumulator.getGroups().size());
        if (logger.isDebugEnabled()) {
            // Map.put overwrites, so if two users share an external ID, the later user in the list
            // wins.
            Map<String, User> externalIdToUser = new HashMap<>();
            for (User user : resultAccumulator.getUsers()) {
                externalIdToUser.put(user.getExternalId(), user);
            }

            for (Group group : resultAccumulator.getGroups()) {
                // Only users are in the lookup map. A member that is a group, or a user that is
                // not in the accumulator, is logged by its raw external ID instead of a DN.
                logger.debug("Group {} contains members {} ", group.getDistinguishedName(),
                        group.getMemberExternalIds().keySet().stream()
                                .map(memberExternalId -> externalIdToUser.containsKey(memberExternalId)
                                        ? externalIdToUser.get(memberExternalId).getDistinguishedName() : memberExternalId)
                                .collect(Collectors.toList()));
            }
        }
    }
}
