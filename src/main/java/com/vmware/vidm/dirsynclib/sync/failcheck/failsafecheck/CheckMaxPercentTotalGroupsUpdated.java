/*
 * Raises a FailSafeEvent when the share of existing groups that the sync plan would update is
 * above the threshold. It counts the same way as the group-removal check but matches UPDATE
 * instead of DELETE. Updated group names are logged only when the threshold is crossed.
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

public class CheckMaxPercentTotalGroupsUpdated extends AbstractFailSafeCheck {
    private static final Logger logger = LoggerFactory.getLogger(CheckMaxPercentTotalGroupsUpdated.class);

    @Override
    public FailSafeEvent check(CanonicalDirectory currentDirectory,
                               SyncActionPlan syncActionPlan,
                               FailSafe failSafe) {
        List<FailSafeEventDetail> details = new ArrayList<>();
        List<String> updatedGroupNames = new ArrayList<>();

        // The denominator is the count of Group objects in the current directory. With no groups,
        // any update yields 100 percent and none yields 0.
        int totalGroups = (int)currentDirectory
                                       .getDirectoryObjects()
                                       .stream()
                                       .filter(Group.class::isInstance)
                                       .count();

        int updatedGroups = 0;
        for (ObjectSyncAction action : syncActionPlan.getObjectSyncActions()) {
            CanonicalObject canonicalObject = action.getCanonicalObject();
            // Only UPDATE actions on Group objects count; CREATE and DELETE actions on groups are
            // ignored by this check.
            if (canonicalObject instanceof Group && Diff.Type.UPDATE.equals(action.getOperation())) {
                updatedGroups++;
                updatedGroupNames.add(((Group) canonicalObject).getGroupName());
                details.add(new GroupFailSafeEventDetail((Group)canonicalObject));
            }
        }

        // For example, 1 updated group out of 3 gives 33.3, rounded up to 34. A threshold of 33
        // then produces an event while 34 does not, and the event carries a detail for every
        // updated group.
        FailSafeEvent failSafeEvent =  getFailSafeEventWhenThresholdCrossed(failSafe,
                                                                             details,
                                                                             FailSafeCheckUtil.calcIntPercent(updatedGroups, totalGroups));
        if(!Objects.isNull(failSafeEvent)) {
            logGroupNamesToBeUpdated(updatedGroupNames);
        }
        return failSafeEvent;
    }

    private void logGroupNamesToBeUpdated(List<String> updatedGroupNames) {
        String groupNamesUpdated = updatedGroupNames.stream()
                                                    .collect(Collectors.joining(","));
        logger.info("These group names will be updated as part of the current directory sync: {}", groupNamesUpdated);
    }
}
