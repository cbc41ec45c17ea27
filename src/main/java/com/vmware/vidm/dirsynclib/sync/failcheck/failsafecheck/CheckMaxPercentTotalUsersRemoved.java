/*
 * Guards a directory sync against deleting too large a share of users. Existing User objects are
 * counted as the base, and each DELETE action on a User adds to the count and contributes a detail
 * and a user name. The inherited helper turns the percent and details into an event or null.
 * Removed names are logged only when an event comes back.
 */
package com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafe;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafeCheckUtil;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEventDetail;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.UserFailSafeEventDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckMaxPercentTotalUsersRemoved extends AbstractFailSafeCheck {

    private static final Logger logger = LoggerFactory.getLogger(CheckMaxPercentTotalUsersRemoved.class);

    @Override
    public FailSafeEvent check(CanonicalDirectory existing, SyncActionPlan syncActionPlan, FailSafe failsafe) {
        List<FailSafeEventDetail> details = new ArrayList<>();

        List<String> usersRemoved = new ArrayList<>();
        int totalUsers = 0;
        // The base is the user count before the sync, so the users being deleted are part of it.
        for (CanonicalObject canonicalObject : existing.getDirectoryObjects()) {
            if (canonicalObject instanceof User) {
                ++totalUsers;
            }
        }

        int delta = 0;
        for (ObjectSyncAction action : syncActionPlan.getObjectSyncActions()) {
            CanonicalObject canonicalObject = action.getCanonicalObject();
            // Only object actions are read, and only user deletions count; group deletions are
            // never counted here.
            if (canonicalObject instanceof User && Diff.Type.DELETE.equals(action.getOperation())) {
                ++delta;
                details.add(new UserFailSafeEventDetail((User) canonicalObject));
                usersRemoved.add(((User) canonicalObject).getUserName());
            }
        }
        // For example, 50 deletions out of 500 existing users pass 50 and 500 to calcIntPercent.
        FailSafeEvent failSafeEvent = getFailSafeEventWhenThresholdCrossed(failsafe, details, FailSafeCheckUtil.calcIntPercent(delta, totalUsers));
        if (!Objects.isNull(failSafeEvent)) {
            logUserNamesRemoved(usersRemoved);
        }

        return failSafeEvent;
    }

    private void logUserNamesRemoved(List<String> userNames) {
        // Names come from the deleted User objects in the plan and are joined with commas.
        String userNamesRemoved = userNames.stream().collect(Collectors.joining(","));
        logger.info("These users will be removed in Access in the current directory sync: {}", userNamesRemoved);
    }
}
