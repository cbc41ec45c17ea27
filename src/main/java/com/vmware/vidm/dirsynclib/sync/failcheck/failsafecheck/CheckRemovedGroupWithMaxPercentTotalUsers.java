/*
 * Flags deletion of any group whose membership is a large share of the directory's users. For
 * every plan action deleting a Group, it looks the group up in the existing directory and takes
 * its member count as a percent of all existing users. For groups above the threshold it records a
 * detail and the member external ids. The highest such percent goes to the inherited helper, and
 * when an event results the member ids are resolved to user names and logged.
 */
package com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafe;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafeCheckUtil;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEventDetail;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.GroupFailSafeEventDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckRemovedGroupWithMaxPercentTotalUsers extends AbstractFailSafeCheck {

    private static final Logger logger = LoggerFactory.getLogger(CheckRemovedGroupWithMaxPercentTotalUsers.class);

    @Override
    public FailSafeEvent check(CanonicalDirectory existing, SyncActionPlan syncActionPlan, FailSafe failSafe) {
        List<FailSafeEventDetail> details = new ArrayList<>();
        List<String> usersRemoved = new ArrayList<>();

        int maxActual = 0;
        for (ObjectSyncAction action : syncActionPlan.getObjectSyncActions()) {
            CanonicalObject canonicalObject = action.getCanonicalObject();
            if (canonicalObject instanceof Group && Diff.Type.DELETE.equals(action.getOperation())) {

                // The count is recomputed for each deleted group, but the directory is not changed
                // within this method, so each pass yields the same number.
                int totalUsers = getTotalUsers(existing);

                // Member data comes from the existing directory's copy of the group rather than
                // the plan's object, and the code relies on this lookup finding it.
                Group removedGroup = (Group) existing.getByExternalId(canonicalObject.getExternalId());
                // Every entry in the member map counts, so 300 members in a 1000-user directory
                // pass 300 and 1000 to calcIntPercent.
                int actual = FailSafeCheckUtil.calcIntPercent(removedGroup.getMemberExternalIds().size(), totalUsers);
                // Strictly greater, so a group exactly at the threshold is not flagged.
                if (actual > failSafe.getThreshold()) {
                    logger.info("Group {} with externalId {} is violating safeguard for RemovedGroupWithMaxPercentTotalUsers",
                        removedGroup.getGroupName(), removedGroup.getExternalId());
                    if (actual > maxActual) {
                        maxActual = actual;
                    }
                    details.add(new GroupFailSafeEventDetail(removedGroup));
                    // collect the external ids of the removed group's members
                    usersRemoved.addAll(removedGroup.getMemberExternalIds().values());
                }
            }
        }

        // maxActual is the largest percent among flagged groups, or 0 when none was flagged.
        FailSafeEvent failSafeEvent = getFailSafeEvent(failSafe, details, maxActual);
        if (!Objects.isNull(failSafeEvent)) {
            logUserNames(existing, usersRemoved);
        }

        return failSafeEvent;
    }

    private int getTotalUsers(CanonicalDirectory existing) {
        int totalUsers = 0;
        for (CanonicalObject canonicalObject2 : existing.getDirectoryObjects()) {
            if (canonicalObject2 instanceof User) {
                ++totalUsers;
            }
        }
        return totalUsers;
    }

    private void logUserNames(CanonicalDirectory existingModel, List<String> userExternalIds) {
        // Ids that resolve to nothing are dropped by the null filter, so the log lists only
        // members found in the existing directory.
        List<String> userNames = userExternalIds.stream()
                .map(userExternalId -> (User) existingModel.getByExternalId(userExternalId))
                .filter(Objects::nonNull)
                .map(User::getUserName)
                .collect(Collectors.toList());
        String userNamesRemoved = userNames.stream().collect(Collectors.joining(","));
        logger.info("These users will be removed because of the group getting removed in Access in the current directory sync: {}",
            userNamesRemoved);
    }
}
