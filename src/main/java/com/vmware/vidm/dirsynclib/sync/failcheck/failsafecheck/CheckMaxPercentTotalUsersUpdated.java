/*
 * Limits how large a share of users one directory sync may update. It counts existing users, and a
 * helper walks the plan's object actions, collecting a detail and a name for each user UPDATE. The
 * resulting percent goes to the inherited helper. User names are logged only when that helper
 * returns an event.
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

public final class CheckMaxPercentTotalUsersUpdated extends AbstractFailSafeCheck {

    private static final Logger logger = LoggerFactory.getLogger(CheckMaxPercentTotalUsersUpdated.class);

    @Override
    public FailSafeEvent check(CanonicalDirectory existing, SyncActionPlan syncActionPlan, FailSafe failsafe) {
        List<FailSafeEventDetail> details = new ArrayList<>();
        int totalUsers = 0;
        for (CanonicalObject canonicalObject : existing.getDirectoryObjects()) {
            if (canonicalObject instanceof User) {
                ++totalUsers;
            }
        }
        List<String> usersUpdated = new ArrayList<>();
        // Java evaluates all arguments before the call, so processUserUpdateAction has already
        // filled details and usersUpdated by the time the helper receives that same details list.
        FailSafeEvent failSafeEvent = getFailSafeEventWhenThresholdCrossed(failsafe, details,
            FailSafeCheckUtil.calcIntPercent(processUserUpdateAction(syncActionPlan, details, usersUpdated), totalUsers));
        if(!Objects.isNull(failSafeEvent)) {
            logUserNamesUpdated(usersUpdated);
        }
        return failSafeEvent;
    }

    /**
     * Fills both lists as a side effect and returns how many user updates it found; for example,
     * 12 user updates in a 300-user directory give delta 12 against 300.
     */
    private int processUserUpdateAction(SyncActionPlan syncActionPlan, List<FailSafeEventDetail> details,
            List<String> usersUpdated) {
        int delta = 0;
        for (ObjectSyncAction action : syncActionPlan.getObjectSyncActions()) {
            CanonicalObject canonicalObject = action.getCanonicalObject();
            // Creates, deletes and non-user objects are skipped, and each qualifying action adds
            // one even if the same user appears in several actions.
            if (canonicalObject instanceof User && Diff.Type.UPDATE.equals(action.getOperation())) {
                ++delta;
                details.add(new UserFailSafeEventDetail((User) canonicalObject));
                usersUpdated.add(((User)canonicalObject).getUserName());
            }
        }
        return delta;
    }

    private void logUserNamesUpdated(List<String> userNames) {
        String userNamesUpdated = userNames.stream().collect(Collectors.joining(","));
        logger.info("These users will be updated in Access in the current directory sync: {}", userNamesUpdated);
    }
}
