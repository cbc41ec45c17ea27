/*
 * Stops a directory sync from creating too large a share of users at once. It counts the users in
 * the existing directory, then walks the plan's object actions and records a detail and a user
 * name for every user being created. The created count, as a percent of existing users, goes to
 * the inherited helper with the failsafe. A non-null event means the check failed, and only then
 * are the new names logged.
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

public final class CheckMaxPercentTotalUsersCreated extends AbstractFailSafeCheck {

    private static final Logger logger = LoggerFactory.getLogger(CheckMaxPercentTotalUsersCreated.class);

    @Override
    public FailSafeEvent check(CanonicalDirectory existing, SyncActionPlan syncActionPlan, FailSafe failsafe) {
        List<FailSafeEventDetail> details = new ArrayList<>();

        int totalUsers = 0;
        // Only User objects count toward the denominator; groups and other canonical objects in
        // the existing directory are skipped.
        for (CanonicalObject canonicalObject : existing.getDirectoryObjects()) {
            if (canonicalObject instanceof User) {
                ++totalUsers;
            }
        }

        int delta = 0;
        List<String> usersAddedToAccess = new ArrayList<>();
        for (ObjectSyncAction action : syncActionPlan.getObjectSyncActions()) {
            CanonicalObject canonicalObject = action.getCanonicalObject();
            // Both conditions must hold, so user updates or deletes and group creations add
            // nothing to delta, details or the name list.
            if (canonicalObject instanceof User && Diff.Type.CREATE.equals(action.getOperation())) {
                ++delta;
                details.add(new UserFailSafeEventDetail((User) canonicalObject));
                usersAddedToAccess.add(((User)canonicalObject).getUserName());
            }
        }
        // Created users are measured against the users that already exist, not against the
        // directory after the sync: 30 creations with 200 existing users reach calcIntPercent as
        // 30 and 200.
        FailSafeEvent failSafeEvent = getFailSafeEventWhenThresholdCrossed(failsafe, details, FailSafeCheckUtil.calcIntPercent(delta, totalUsers));

        if (!Objects.isNull(failSafeEvent)) {
            logUserNamesToBeAdded(usersAddedToAccess);
        }

        return failSafeEvent;
    }

    private void logUserNamesToBeAdded(List<String> userNames) {
        // Names are joined by bare commas, so users a and b log as a,b.
        String userNamesAdded = userNames.stream().collect(Collectors.joining(","));
        logger.info("These users will be added to Access in the current directory sync: {}", userNamesAdded);
    }
}
