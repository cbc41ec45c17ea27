/*
 * Flags existing groups that the sync plan would grow by too many users at once. It counts the
 * users in the existing directory and collects the distinct users each existing group gains
 * through membership CREATE actions. Each group's gain is a rounded-up percentage of that total
 * user count, not of the group's own size. Every group above the threshold adds one detail per
 * added user, and the event reports the highest violating percentage.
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
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckMaxPercentTotalUsersAddedToAlreadyExistingGroup extends AbstractFailSafeCheck {
    private static final Logger logger = LoggerFactory.getLogger(CheckMaxPercentTotalUsersAddedToAlreadyExistingGroup.class);

    @Override
    public FailSafeEvent check(CanonicalDirectory existingDirectory,
                               SyncActionPlan syncActionPlan,
                               FailSafe failsafe) {
        List<FailSafeEventDetail> failSafeEventDetails = new ArrayList<>();
        int totalUsers = 0 ;
        Set<Group> existingGroups = new HashSet<>();
        // Every object that is not a User is cast to Group, so the directory must hold only users
        // and groups, or this throws ClassCastException.
        for (CanonicalObject canonicalObject : existingDirectory.getDirectoryObjects()) {
            if (canonicalObject instanceof User) {
                totalUsers++;
                continue;
            }
            existingGroups.add((Group) canonicalObject);
        }
        // Every existing group starts with an empty set, so the lookup below never returns null
        // for a group that passed the contains test. A repeated addition of the same user is
        // counted once.
        Map<Group, Set<User>> existingGroupUserAdds = getExistingGroupUserAddsMap(existingGroups);

        for (MembershipSyncAction action : syncActionPlan.getMembershipSyncActions()) {
            Group group = action.getGroup();
            // Additions to groups not in the existing directory are skipped. Group matching relies
            // on Group's equals and hashCode.
            if (Diff.Type.CREATE.equals(action.getOperation()) && existingGroups.contains(group)) {
                Set<User> usersOfTheGroup = existingGroupUserAdds.get(group);
                usersOfTheGroup.add(action.getUser());
            }
        }
        int maxActual = 0;
        for (Group existingGroup : existingGroups) {
            Integer delta = existingGroupUserAdds.get(existingGroup).size();
            // For example, 15 users added to one group in a directory of 200 users gives 7.5,
            // rounded up to 8, which violates a threshold of 5. With no users in the directory,
            // any addition counts as 100.
            int actual = FailSafeCheckUtil.calcIntPercent(delta , totalUsers);
            if (actual > failsafe.getThreshold()) {
                logger.info("The Group {} with externalId {} is violating safeguard for MaxPercentTotalUsersAddedToAlreadyExistingGroup",
                            existingGroup.getGroupName(), existingGroup.getExternalId());
                addUserGroupFailSafeEventDetail(failSafeEventDetails, existingGroupUserAdds, existingGroup);
                if (actual > maxActual) {
                    maxActual = actual;
                }
            }
        }

        // The event carries maxActual, the worst violating group's percentage. It is returned only
        // when a detail was added, so null means no group with added users crossed the threshold.
        // Detail and log order follow HashSet iteration and are not stable.
        return getFailSafeEvent(failsafe, failSafeEventDetails, maxActual);
    }

    private void addUserGroupFailSafeEventDetail(List<FailSafeEventDetail> failSafeEventDetails,
                                                 Map<Group, Set<User>> existingGroupUserAdds,
                                                 Group existingGroup) {
        List<String> usersAddedToGroupString = new ArrayList<>();
        for (User user : existingGroupUserAdds.get(existingGroup)) {
            failSafeEventDetails.add(new UserGroupFailSafeEventDetail(user, existingGroup));
            usersAddedToGroupString.add(user.getUserName());
        }
        logUserNamesAddedToGroup(usersAddedToGroupString);
    }

    private Map<Group, Set<User>> getExistingGroupUserAddsMap(Set<Group> existingGroups) {
        Map<Group, Set<User>> existingGroupUserAdds = new HashMap<>();
        for (Group existingGroup : existingGroups) {
            existingGroupUserAdds.put(existingGroup, new HashSet<>());
        }
        return existingGroupUserAdds;
    }

    private void logUserNamesAddedToGroup(List<String> userNames) {
        String userNamesAdded = userNames.stream()
                                         .collect(Collectors.joining(","));
        logger.info("These users added to the group in the current directory sync: {}", userNamesAdded);
    }
}
