/*
 * Builds a dry-run result that reports only the display names of users a sync plan would update.
 * createSyncResult picks one of two population paths from the sync-logs-and-alerts improvement
 * flag, and each path calls an overridden hook below. Both paths end by copying alerts and the
 * sync schedule onto the result. The hooks keep only User objects with UPDATE operations, so
 * creates and deletes are not listed here.
 */
package com.vmware.vidm.dirsynclib.sync.results;

import com.vmware.horizon.connector.model.DryRunResult;
import com.vmware.horizon.connector.model.Safeguards;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.stereotype.Component;

/**
 *
 * Creates DryRun result as a flattened object with user information.
 */
@Component
public class PhotoSyncResultCreator extends DryRunInfoCreator {

    /**
     * Synchronized so that fetching the tenant's flag and reading
     * enableSyncLogsAndAlertsImprovement happen as one step per call on this shared component
     * instance; conflictAlertsCount is not used.
     */
    @Override
    public synchronized DryRunResult createSyncResult(@NonNull WithAlerts<SyncActionPlan> result,
                                         List<FailSafeEvent> failSafeEvents,
                                         Safeguards safeguards,
                                         final String tenantId,
                                         final int conflictAlertsCount) {
        getSyncLogAlertImprovmentFeatureFlagFromService(tenantId);
        DryRunResult dryRunResult = new DryRunResult();
        // The branches test FALSE and TRUE explicitly, so a null flag or a null payload skips user
        // population and only alerts and schedule are set.
        if (!Objects.isNull(result.getPayload()) && Boolean.FALSE.equals(enableSyncLogsAndAlertsImprovement)) {
            populateResultWithUserData(result.getPayload().getObjectSyncActions().stream()
                            .filter(object -> object.getCanonicalObject() instanceof User)
                            .collect(Collectors.toList()),
                    dryRunResult);
        } else if (!Objects.isNull(result.getPayload()) && Boolean.TRUE.equals(enableSyncLogsAndAlertsImprovement)) {
            // partitioningBy always yields both keys, so get(TRUE) returns an empty list rather
            // than null when the plan has no users; non-user actions are dropped.
            Map<Boolean, List<ObjectSyncAction>> partitionedUserAndGroupSyncActions = result.getPayload().getObjectSyncActions().stream()
                    .collect(Collectors.partitioningBy(object -> object.getCanonicalObject() instanceof User));
            // The override below ignores the count, so 0 is passed.
            populateResultWithUserCountData(partitionedUserAndGroupSyncActions.get(Boolean.TRUE), dryRunResult, 0);
        }
        setAlertsAndSyncScheduleOnDryRunResult(result, dryRunResult);
        return dryRunResult;
    }

    @Override
    protected void populateResultWithUserCountData(List<ObjectSyncAction> userObjectSyncActions, DryRunResult dryRunResult,
                                                   int conflictAlertsCount) {
        // Only the UPDATE group becomes names; if no UPDATE actions exist, userUpdate is left
        // unset on the result.
        Map<Diff.Type, List<ObjectSyncAction>> aMapOfSyncActionTypeToSyncAction = groupBySyncActionType(userObjectSyncActions);
        for (Diff.Type type : aMapOfSyncActionTypeToSyncAction.keySet()) {
            switch (type) {
                case UPDATE:
                    List<String> userUpdate = getListForTheUserSyncAction(aMapOfSyncActionTypeToSyncAction, type, 0);
                    dryRunResult.setUserUpdate(userUpdate);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void populateResultWithUserData(List<ObjectSyncAction> userObjectSyncActions, DryRunResult resultToPopulate) {
        List<String> userUpdate = new ArrayList<>();
        for (ObjectSyncAction userObjectSyncAction : userObjectSyncActions) {
            // The cast relies on callers passing only actions whose canonical object is a User;
            // any other type throws ClassCastException.
            User user = (User) userObjectSyncAction.getCanonicalObject();
            switch (userObjectSyncAction.getOperation()) {
                case UPDATE:
                    String name = createDisplayName(user);
                    userUpdate.add(name);
                    break;
                default:
                    break;
            }
        }
        // Null instead of an empty list means nothing is updated: UPDATE alice plus CREATE bob
        // gives ["alice"], while only CREATE bob gives null.
        resultToPopulate.setUserUpdate(userUpdate.isEmpty() ? null : userUpdate);
    }

    /**
     * Uses the value of the userName attribute as the display name.
     */
    @Override
    protected String createDisplayName(User user) {
        return user.getOneAttributeValue(User.DefaultFields.userName.getValue());
    }
}
