/*
 * Checks whether any single existing group loses too large a share of the directory's users in one
 * sync. It counts existing users and maps each existing group's external id to an empty user set.
 * It fills those sets from the plan's membership DELETE actions, then takes each existing group's
 * removals as a percent of all users. Groups above the threshold add one detail per removed user,
 * the highest such percent goes to the inherited helper, and names are logged only when an event
 * results.
 */
package com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.MembershipSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafe;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafeCheckUtil;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEventDetail;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.UserGroupFailSafeEventDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckMaxPercentTotalUsersRemovedFromGroup extends AbstractFailSafeCheck {

    private static final Logger logger = LoggerFactory.getLogger(CheckMaxPercentTotalUsersRemovedFromGroup.class);

    @Override
    public FailSafeEvent check(CanonicalDirectory existing, SyncActionPlan syncActionPlan, FailSafe failsafe) {
        List<FailSafeEventDetail> details = new ArrayList<>();
        int totalUsers = 0;
        for (CanonicalObject canonicalObject : existing.getDirectoryObjects()) {
            if (canonicalObject instanceof User) {
                ++totalUsers;
            }
        }

        Set<Group> existingGroups = getExistingGroupsSet(existing);
        // Pre-filling one set per existing group means the lookup in the loop below always finds
        // an entry, even for groups with no removals.
        Map<String, Set<User>> removedUsersByExistingGroup = initRemovedUsersByExistingGroupMap(existingGroups);

        calculateRemovedUsersByExistingGroupMap(syncActionPlan, removedUsersByExistingGroup);
        int maxActual = 0;
        List<String> usersRemovedFromGroup = new ArrayList<>();
        // Only existing groups are evaluated, so removals recorded for groups missing from the
        // existing directory never affect the result.
        for (Group group : existingGroups) {
            String groupExternalId = group.getExternalId();
            Integer delta = removedUsersByExistingGroup.get(groupExternalId).size();
            // The denominator is every user in the directory, not the group's size: 20 members
            // removed from a 25-member group in a 1000-user directory pass 20 and 1000.
            int actual = FailSafeCheckUtil.calcIntPercent(delta, totalUsers);
            // The comparison is strict, so a group exactly at the threshold is not reported; with
            // threshold 10, an actual of 10 passes and 11 fails.
            if (actual > failsafe.getThreshold()) {
                logger.info("Group {} with externalId {} is violating safeguard for MaxPercentTotalUsersRemovedFromGroup",
                    group.getGroupName(), groupExternalId);
                // A user removed from several violating groups gets one detail per group and
                // appears in the logged names once per group.
                for (User u: removedUsersByExistingGroup.get(groupExternalId)) {
                    details.add(new UserGroupFailSafeEventDetail(u, group));
                    usersRemovedFromGroup.add(u.getUserName());
                }
                if (actual > maxActual) {
                    maxActual = actual;
                }
            }
        }
        // maxActual stays 0 when no group exceeds the threshold; with groups at 15 and 40 percent
        // and a threshold of 10, it is 40 and the details cover both groups.
        FailSafeEvent failSafeEvent = getFailSafeEvent(failsafe, details, maxActual);
        if (!Objects.isNull(failSafeEvent)) {
            logUserNamesRemovedFromGroup(usersRemovedFromGroup);
        }
        return failSafeEvent;
    }

    private void calculateRemovedUsersByExistingGroupMap(SyncActionPlan syncActionPlan,
            Map<String, Set<User>> removedUsersByExistingGroup) {
        for (MembershipSyncAction action : syncActionPlan.getMembershipSyncActions()) {
            Group group = action.getGroup();
            // Only membership deletions are counted; any other operation is ignored.
            if (Diff.Type.DELETE.equals(action.getOperation())) {
                Set<User> removedUsers = removedUsersByExistingGroup.get(group.getExternalId());
                // Sets are keyed by group external id, and a repeated deletion of an equal User
                // from one group counts once.
                if (Objects.isNull(removedUsers)) {
                    // group is not among the existing groups
                    removedUsers = new HashSet<>();
                    removedUsersByExistingGroup.put(group.getExternalId(), removedUsers);
                }
                removedUsers.add(action.getUser());
            }
        }
    }

    // create a map of groupExternalId to empty users set
    private Map<String, Set<User>> initRemovedUsersByExistingGroupMap(Set<Group> existingGroups) {
        Map<String, Set<User>> removedUsersByExistingGroup = new HashMap<>();
        for (Group group : existingGroups) {
            removedUsersByExistingGroup.put(group.getExternalId(), new HashSet<>());
        }
        return removedUsersByExistingGroup;
    }

    private Set<Group> getExistingGroupsSet(CanonicalDirectory existing) {
        Set<Group> existingGroups = new HashSet<>();
        for (CanonicalObject canonicalObject : existing.getDirectoryObjects()) {
            if (canonicalObject instanceof Group) {
                existingGroups.add((Group)canonicalObject);
            }
        }
        return existingGroups;
    }

    private void logUserNamesRemovedFromGroup(List<String> userNames) {
        String userNamesRemoved = userNames.stream().collect(Collectors.joining(","));
        logger.info("These users will be removed in Access from a specific group in the current directory sync: {}",
            userNamesRemoved);
    }
}
