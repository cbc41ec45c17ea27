/*
 * Guards a sync against deleting too large a share of groups. It compares the number of group
 * DELETE actions in the plan with the number of groups currently in the directory. It raises a
 * FailSafeEvent when the rounded-up percentage exceeds the threshold, with one
 * GroupFailSafeEventDetail per deleted group, and logs the names only in that case.
 */
package com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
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

/**
 * Calculates the percentage of groups which will be remove in the sync and compares with the FailSafe Value.
 */
public class CheckMaxPercentTotalGroupsRemoved extends AbstractFailSafeCheck {
    private static final Logger logger = LoggerFactory.getLogger(CheckMaxPercentTotalGroupsRemoved.class);

    @Override
    public FailSafeEvent check(CanonicalDirectory currentDirectory,
                               SyncActionPlan syncActionPlan,
                               FailSafe failSafe) {
        List<FailSafeEventDetail> failSafeEventDetails = new ArrayList<>();
        List<String> deletedGroupNames = new ArrayList<>();
        // Only Group objects count toward the denominator. With no groups, calcIntPercent returns
        // 100 for any deletion and 0 when nothing is deleted.
        int totalGroups = (int)currentDirectory
                                        .getDirectoryObjects()
                                        .stream()
                                        .filter(Group.class::isInstance)
                                        .count();

        int deletedGroups = 0;
        for (ObjectSyncAction action : syncActionPlan.getObjectSyncActions()) {
            CanonicalObject canonicalObject = action.getCanonicalObject();
            // Only object-level deletions of groups count; membership changes and user deletions
            // do not. Details are gathered for every deleted group before the threshold is known,
            // so the event lists them all.
            if (canonicalObject instanceof Group && Diff.Type.DELETE.equals(action.getOperation())) {
                deletedGroups++;
                deletedGroupNames.add(((Group) canonicalObject).getGroupName());
                GroupFailSafeEventDetail groupFailSafeEventDetail =
                    new GroupFailSafeEventDetail((Group)canonicalObject);
                failSafeEventDetails.add(groupFailSafeEventDetail);
            }
        }

        // The test is strictly greater than. For example, 3 deletions out of 40 groups is 7.5,
        // rounded up to 8, which trips a threshold of 7 but not a threshold of 8.
        FailSafeEvent failSafeEvent = getFailSafeEventWhenThresholdCrossed(failSafe,
                                                                           failSafeEventDetails,
                                                                           FailSafeCheckUtil.calcIntPercent(deletedGroups, totalGroups ));
        if(!Objects.isNull(failSafeEvent)) {
            logGroupNamesToBeDeleted(deletedGroupNames);
        }
        return failSafeEvent;
    }

    private void logGroupNamesToBeDeleted(List<String> deletedGroupNames) {
        String groupNamesDeleted = deletedGroupNames.stream()
                                                    .collect(Collectors.joining(","));
        logger.info("These group names will be deleted as part of the current directory sync: {}", groupNamesDeleted);
    }
}
