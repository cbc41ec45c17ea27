/*
 * Builds a DryRunResult from a planned directory sync, holding safeguard violations, per-user and
 * per-group change data, service alerts and an empty sync schedule. createSyncResult first reads
 * two per-tenant config flags through DirectorySyncConfigFetcher. The sync-logs flag is stored in
 * an instance field, and that field decides two things: whether changes are reported as names and
 * member counts or only as counts, and whether violations carry detail data. Violations come from
 * fail safe events, keyed by safeguard name through a static check-class table, and are topped up
 * from SafeguardsService thresholds. Because that flag field is written before it is read on the
 * component instance, createSyncResult is synchronized.
 */
package com.vmware.vidm.dirsynclib.sync.results;

import com.vmware.horizon.connector.model.Alert;
import com.vmware.horizon.connector.model.AlertLevel;
import com.vmware.horizon.connector.model.BaseSyncRunResult;
import com.vmware.horizon.connector.model.DryRunResult;
import com.vmware.horizon.connector.model.Safeguards;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.exception.IdmServiceMessageKeys;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.sync.engine.DirectorySyncConfigFetcher;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafe;
import com.vmware.vidm.dirsynclib.sync.failcheck.SafeguardsService;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalGroupsRemoved;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalGroupsUpdated;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersAddedToAlreadyExistingGroup;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersCreated;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersRemoved;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersRemovedFromGroup;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersUpdated;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckRemovedGroupWithMaxPercentTotalUsers;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEventDetail;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.GroupFailSafeEventDetail;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.UserFailSafeEventDetail;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.UserGroupFailSafeEventDetail;
import com.vmware.vidm.usergroup.broker.connector.SyncSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose two services are field-injected, so both stay null if the class is
 * instantiated outside the container.
 */
@Component
public class DryRunInfoCreator {

    /**
     * Supplies configured safeguard thresholds by check class, used to add violation entries for
     * safeguards that raised no event.
     */
    @Autowired
    private SafeguardsService safeguardsService;

    /**
     * Reads per-tenant config values by key for both flags; any exception it throws is caught and
     * replaced by that flag's default.
     */
    @Autowired
    private DirectorySyncConfigFetcher directorySyncConfigFetcher;

    private static final Logger logger =
            LoggerFactory.getLogger(DryRunInfoCreator.class);

    // feature flag to enable sync logs and alerts improvement for the organization
    public static final String SYNC_LOG_ALERTS_IMPROVEMENT_FEATURE_FLAG = "orgEnableSyncLogAlertsImprovement";

    // default false
    // set to true enable improved sync logs and alerts for the organization
    protected Boolean enableSyncLogsAndAlertsImprovement = false;

    // maps failsafe check classes to safeguard names
    private static Map<Class, String> failSafeToSafeguard = new HashMap<>();

    static {
        // Keys are fail safe check classes and values are the safeguard names that key the
        // violations map; createViolationsMap looks up both event check classes and
        // SafeguardsService classes here, so a new check needs an entry to get a name.
        failSafeToSafeguard.put(CheckMaxPercentTotalUsersAddedToAlreadyExistingGroup.class, "addUserToGroup");
        failSafeToSafeguard.put(CheckMaxPercentTotalUsersCreated.class, "createUser");
        failSafeToSafeguard.put(CheckMaxPercentTotalUsersRemoved.class, "removeUser");
        failSafeToSafeguard.put(CheckMaxPercentTotalUsersRemovedFromGroup.class, "removeUserFromGroup");
        failSafeToSafeguard.put(CheckMaxPercentTotalUsersUpdated.class, "updateUser");
        failSafeToSafeguard.put(CheckRemovedGroupWithMaxPercentTotalUsers.class, "removeGroup");
        failSafeToSafeguard.put(CheckMaxPercentTotalGroupsRemoved.class, "removeGroups");
        failSafeToSafeguard.put(CheckMaxPercentTotalGroupsUpdated.class, "updateGroups");
    }

    /**
     * Order matters: the flag fetch runs first because createViolationsMap and the payload branch
     * both read the field it writes; a null payload skips the change data but still gets
     * violations, alerts and a schedule.
     */
    public synchronized DryRunResult createSyncResult(
            @NonNull WithAlerts<SyncActionPlan> result,
            List<FailSafeEvent> failSafeEvents,
            Safeguards safeguards,
            final String tenantId,
            int conflictAlertCount) {

        // Overwrites enableSyncLogsAndAlertsImprovement for this tenant on every call, so a value
        // from an earlier tenant never carries over.
        getSyncLogAlertImprovmentFeatureFlagFromService(tenantId);
        // When the membership flag resolves true, including when its lookup throws, the conflict
        // count is zeroed so the CREATE user count is not reduced; for example 5 creates with 2
        // conflicts report 5 instead of 3.
        if (Boolean.TRUE.equals(isEnableSyncGroupMembersAlways(tenantId))) {

            logger.debug("conflictAlertCount {} is about to be set to 0 as deferred group flag is disabled", conflictAlertCount);

            conflictAlertCount = 0;

        }

        DryRunResult dryRunResult = new DryRunResult();
        // With null or empty events createViolationsMap is not called, so the violations map stays
        // unset and no safeguard thresholds are reported either.
        if (CollectionUtils.isNotEmpty(failSafeEvents)) {
            Map<String, BaseSyncRunResult.Violation> violationsByType =
                    createViolationsMap(failSafeEvents, safeguards);
            dryRunResult.setViolationsByType(violationsByType);
        }
        // Flag false selects the detailed path: users by display name and groups by name with
        // member count.
        if (!Objects.isNull(result.getPayload()) && Boolean.FALSE.equals(enableSyncLogsAndAlertsImprovement)) {

            // The action list is streamed twice, once per type; actions whose canonical object is
            // neither a User nor a Group are dropped by both filters.
            populateResultWithUserData(
                    result.getPayload().getObjectSyncActions().stream()
                            .filter(object -> object.getCanonicalObject() instanceof User)
                            .collect(Collectors.toList()),
                    dryRunResult);

            populateResultWithGroupData(
                    result.getPayload().getObjectSyncActions().stream()
                            .filter(object -> object.getCanonicalObject() instanceof Group)
                            .collect(Collectors.toList()),
                    dryRunResult);

        } else if (!Objects.isNull(result.getPayload()) && Boolean.TRUE.equals(enableSyncLogsAndAlertsImprovement)) {

            // Count-only path; conflictAlertCount here is already zero if the membership flag was
            // true.
            createSyncResultDataWithNumbersOnly(result, dryRunResult, conflictAlertCount);

        }
        // Runs on every path, including a null payload.
        setAlertsAndSyncScheduleOnDryRunResult(result, dryRunResult);
        return dryRunResult;
    }

    /**
     * Method transformes the input SyncActionPlan into DryRunResult only with userData and
     * groupData without details
     */
    private void createSyncResultDataWithNumbersOnly(@NotNull WithAlerts<SyncActionPlan> result, DryRunResult dryRunResult, int conflictAlertsCount) {
        // partitioningBy always holds both the true and false keys, so neither get below returns
        // null; the false list holds every non-User action, not only groups.
        Map<Boolean, List<ObjectSyncAction>> partitionedUserAndGroupSyncActions =
                result.getPayload().getObjectSyncActions().stream()
                        .collect(Collectors.partitioningBy(object -> object.getCanonicalObject() instanceof User));

        populateResultWithUserCountData(partitionedUserAndGroupSyncActions.get(true),
                dryRunResult,
                conflictAlertsCount);

        populateResultWithGroupCountData(partitionedUserAndGroupSyncActions.get(false),
                dryRunResult);

    }

    /**
     * populate the Dry Run result with alerts and sync schedule
     *
     * @param result The WithAlerts<SyncActionPlan>
     * @param dryRunResult the dry run result
     */
    protected void setAlertsAndSyncScheduleOnDryRunResult(@NotNull WithAlerts<SyncActionPlan> result, DryRunResult dryRunResult) {

        // setAlerts is called only when alerts exist, so otherwise the result keeps its default
        // alerts value.
        if (CollectionUtils.isNotEmpty(result.getAlerts())) {

            List<Alert> alerts = new ArrayList<>(createServiceAlerts(result.getAlerts()));
            dryRunResult.setAlerts(alerts);

        }
        // Every result gets a fresh schedule, whatever the payload or flags.
        dryRunResult.setSyncSchedule(new SyncSchedule()); // Create empty schedule.

    }

    /**
     * Fetch the Sync Log and Alerts improvement flag into enableSyncLogsAndAlertsImprovement
     * @param tenantId the organization tenantId
     */
    protected void getSyncLogAlertImprovmentFeatureFlagFromService(String tenantId) {
        try {
            // parseBoolean yields true only for "true" ignoring case; null or any other text
            // yields false, the same as a thrown exception.
            enableSyncLogsAndAlertsImprovement = Boolean.parseBoolean(directorySyncConfigFetcher.getOrgConfigParam(tenantId, SYNC_LOG_ALERTS_IMPROVEMENT_FEATURE_FLAG));
        } catch (Exception e) {
            // if value cannot be fetched set to default false
            enableSyncLogsAndAlertsImprovement = false;
        }
    }

    /**
     * Read fresh on every call and never stored in a field, unlike the sync-logs flag.
     */
    private Boolean isEnableSyncGroupMembersAlways(String tenantId) {

        boolean enableSyncGroupMembersAlways = true; // default true
        try {

            // An exception keeps the default true, but a null or non-"true" value parses to false.
            enableSyncGroupMembersAlways = Boolean.parseBoolean(directorySyncConfigFetcher.getOrgConfigParam(tenantId, "orgEnableGroupMembershipComputationDuringSync"));

        } catch (Exception e) {

            // if value cannot be fetched set to default true
            enableSyncGroupMembersAlways = true;

        }

        return enableSyncGroupMembersAlways;
    }

    /**
     * Populates the dry run result with Group Sync action count data
     */
    private void populateResultWithGroupCountData(List<ObjectSyncAction> groupObjectSyncActions, DryRunResult dryRunResult) {

       // An empty list gives an empty map, so no group setter runs and the result keeps its
       // defaults.
       Map<Diff.Type, List<ObjectSyncAction>> aMapOfSyncActionTypeToSyncAction = groupBySyncActionType(groupObjectSyncActions);

        for (Diff.Type type : aMapOfSyncActionTypeToSyncAction.keySet()) {

            // Only CREATE, UPDATE and DELETE set a field, and each present type produces exactly
            // one NameCount entry.
            switch(type) {

                case CREATE:
                    // set the dry run group data
                    dryRunResult.setGroupAdd(getListForTheGroupSyncAction(aMapOfSyncActionTypeToSyncAction, type));
                    break;
                case UPDATE:
                    // set the dry run group data
                    dryRunResult.setGroupUpdate(getListForTheGroupSyncAction(aMapOfSyncActionTypeToSyncAction, type));
                    break;
                case DELETE:
                    // set the dry run group data
                    dryRunResult.setGroupRemove(getListForTheGroupSyncAction(aMapOfSyncActionTypeToSyncAction, type));
                    break;
                default:
                    // nothing to do

            }
        }

    }

    /**
     * Creates a list with one NameCount holding the sync action type and its number of actions
     *
     */
    private List<BaseSyncRunResult.NameCount> getListForTheGroupSyncAction(Map<Diff.Type, List<ObjectSyncAction>> aMapOfSyncActionTypeToSyncAction, Diff.Type type) {

        // The NameCount name here is the action type, not a group name: three CREATE actions
        // become a single NameCount("CREATE", 3).
        List<BaseSyncRunResult.NameCount> nameCountList = new ArrayList<BaseSyncRunResult.NameCount>();
        // Never null, because callers pass only types taken from the map's own keys.
        List<ObjectSyncAction> objSyncActionList = aMapOfSyncActionTypeToSyncAction.get(type);
        BaseSyncRunResult.NameCount nameCount = new BaseSyncRunResult.NameCount(type.name(), objSyncActionList.size());
        nameCountList.add(nameCount);
        return nameCountList;
    }

    /**
     * Populates the dry run result with User Sync action count data
     * <p>
     * The conflict count is subtracted from the count of users to add only
     *
     */
    protected void populateResultWithUserCountData(List<ObjectSyncAction> userObjectSyncActions, DryRunResult dryRunResult, int conflictAlertsCount) {

        // As with groups, types that have no actions get no key, so their setters are never
        // called.
        Map<Diff.Type, List<ObjectSyncAction>> aMapOfSyncActionTypeToSyncAction = groupBySyncActionType(userObjectSyncActions);


        for (Diff.Type type : aMapOfSyncActionTypeToSyncAction.keySet()) {

            switch(type) {

                case CREATE:

                    // exclude particular count of conflict users if present
                    List<String> userAdd =
                        getListForTheUserSyncAction(aMapOfSyncActionTypeToSyncAction, type, conflictAlertsCount);

                    // set the dry run user data
                    dryRunResult.setUserAdd(userAdd);
                    break;
                case UPDATE:

                    List<String> userUpdate =
                        getListForTheUserSyncAction(aMapOfSyncActionTypeToSyncAction, type, 0);


                    // set the dry run user data
                    dryRunResult.setUserUpdate(userUpdate);
                    break;
                case DELETE:

                    List<String> userDelete =
                        getListForTheUserSyncAction(aMapOfSyncActionTypeToSyncAction, type, 0);

                    // set the dry run user data
                    dryRunResult.setUserRemove(userDelete);
                    break;
                default:
                    // nothing to do
            }

        }

    }

    /**
     * Return a List&lt;String&gt; holding only the count of actions of the given type
     *
     * <p>The conflict count is subtracted only if it does not exceed the count
     */
    @NotNull
    protected List<String> getListForTheUserSyncAction(Map<Diff.Type, List<ObjectSyncAction>> aMapOfSyncActionTypeToSyncAction, Diff.Type type, int conflictAlertsCount) {

        // Returns a one-element list holding the count as a decimal string, not user names.
        List<String> opnList = new ArrayList<String>();
        List<ObjectSyncAction> objSyncActionList = aMapOfSyncActionTypeToSyncAction.get(type);

        int userCountSize = objSyncActionList.size();

        // Subtracts only when the conflicts do not exceed the count: 5 creates with 2 conflicts
        // give "3", 2 with 2 give "0", and 1 with 3 stays "1", so the result never goes negative.
        if (userCountSize >= conflictAlertsCount) {

            userCountSize -= conflictAlertsCount;
        }

        opnList.add(String.valueOf(userCountSize));
        return opnList;
    }

    /**
     * Method groups the list of action besed on the {@link Diff.Type}
     *
     * @param userObjectSyncActions: list of user ObjectSyncAction type
     * @return Map with key: Diff.Type and value: the actions of that type
     */
    protected Map<Diff.Type, List<ObjectSyncAction>> groupBySyncActionType(List<ObjectSyncAction> userObjectSyncActions) {

        // Groups actions by their operation; keys exist only for operations that actually occur,
        // each mapped to a non-empty list.
        Function<ObjectSyncAction, Diff.Type> diffTypeFunction = SyncAction::getOperation;

        return userObjectSyncActions.stream().collect(Collectors.groupingBy(diffTypeFunction));
    }


    /**
     * Detailed user path: each user is reported by the name from createDisplayName, with
     * duplicates kept.
     */
    protected void populateResultWithUserData(List<ObjectSyncAction> userObjectSyncActions, DryRunResult resultToPopulate) {
        List<String> userAdd = new ArrayList<>();
        List<String> userUpdate = new ArrayList<>();
        List<String> userRemove = new ArrayList<>();

        for (ObjectSyncAction userObjectSyncAction : userObjectSyncActions) {
            User user = (User)userObjectSyncAction.getCanonicalObject();
            String name = createDisplayName(user);

            // Operations other than the three listed match no case and are silently left out.
            switch (userObjectSyncAction.getOperation()) {
                case CREATE:
                    userAdd.add(name);
                    break;
                case UPDATE:
                    userUpdate.add(name);
                    break;
                case DELETE:
                    userRemove.add(name);
                    break;
            }
        }
        // Empty lists are set as null so an absent change type reads as null, not []; all three
        // setters always run and replace any earlier value.
        resultToPopulate.setUserAdd(userAdd.isEmpty() ? null : userAdd);
        resultToPopulate.setUserUpdate(userUpdate.isEmpty() ? null : userUpdate);
        resultToPopulate.setUserRemove(userRemove.isEmpty() ? null : userRemove);
    }

    /**
     * Detailed group path: each group is reported by name together with its member count.
     */
    protected void populateResultWithGroupData(List<ObjectSyncAction> groupObjectSyncActions, DryRunResult resultToPopulate) {
        List<BaseSyncRunResult.NameCount> groupAdd = new ArrayList<>();
        List<BaseSyncRunResult.NameCount> groupUpdate = new ArrayList<>();
        List<BaseSyncRunResult.NameCount> groupRemove = new ArrayList<>();

        for (ObjectSyncAction syncAction : groupObjectSyncActions) {
            Group group = (Group) syncAction.getCanonicalObject();
            // The count is the size of the group's member external IDs list at plan time.
            BaseSyncRunResult.NameCount nameCount = new BaseSyncRunResult.NameCount(group.getGroupName(), group.getMemberExternalIds().size());
            switch (syncAction.getOperation()) {
                case CREATE:
                    groupAdd.add(nameCount);
                    break;
                case UPDATE:
                    groupUpdate.add(nameCount);
                    break;
                case DELETE:
                    groupRemove.add(nameCount);
                    break;
            }
        }
        // Same null-for-empty rule as the user lists.
        resultToPopulate.setGroupAdd(groupAdd.isEmpty() ? null :  groupAdd);
        resultToPopulate.setGroupUpdate(groupUpdate.isEmpty() ? null :  groupUpdate);
        resultToPopulate.setGroupRemove(groupRemove.isEmpty() ? null :  groupRemove);
    }

    /*
     * The user name is the display name, otherwise "LastName, FirstName" of the user
     */
    protected String createDisplayName(User user) {
        String lastName = null;
        String firstName = null;

        // A non-blank user name wins outright, and the first and last names are then ignored.
        String userName = user.getUserName();
        if (StringUtils.isNotBlank(userName)) {
            return userName;
        }

        if (StringUtils.isNotBlank(user.getLastName())) {
            lastName = user.getLastName();
        }
        if (StringUtils.isNotBlank(user.getFirstName())) {
            firstName = user.getFirstName();
        }
        // Both parts must be non-blank; last "B" and first "A" give "B, A", while only one of them
        // present falls through to the message key.
        if (StringUtils.isNotBlank(firstName) && StringUtils.isNotBlank(lastName)) {
            // if  we have first and last name
            return lastName + ", " + firstName;
        }

        // Returns a message key string rather than a name when no usable name exists.
        return IdmServiceMessageKeys.USER_MISSING_USER_NAME.getMessageKey();
    }

    /**
     * Static and free of instance state: each connector alert maps to a service alert by matching
     * enum constant names, so Enum.valueOf throws IllegalArgumentException if a name has no
     * counterpart; the message is empty and the key args pass through.
     */
    public static List<Alert> createServiceAlerts(List<com.vmware.vidm.dirsynclib.model.directorysync.Alert> connectorAlerts) {
        List<Alert> serviceAlerts = new ArrayList<>();
        for (com.vmware.vidm.dirsynclib.model.directorysync.Alert connectorAlert : connectorAlerts) {
            Alert alert = new Alert(AlertLevel.valueOf(connectorAlert.getAlertLevel().name()),
                    Alert.Type.valueOf(connectorAlert.getType().name()), "",
                    connectorAlert.getKeyArgs());
            serviceAlerts.add(alert);
        }
        return serviceAlerts;
    }

    /**
     * Builds the violations keyed by safeguard name; safeguards without a fail safe event
     * get their threshold as current percentage
     */
    Map<String, BaseSyncRunResult.Violation> createViolationsMap(
            @NonNull List<FailSafeEvent> failSafeEvents, Safeguards safeguards) {
        // One entry per safeguard name, so a later event whose check maps to the same name
        // replaces the earlier one.
        Map<String, BaseSyncRunResult.Violation>  violationsByType = new HashMap<>();
        for (FailSafeEvent failSafeEvent : failSafeEvents) {

            FailSafe failsafe = failSafeEvent.getFailSafe();

            BaseSyncRunResult.Violation violation = new BaseSyncRunResult.Violation();
            // The threshold comes from the fail safe's configuration and the current percentage
            // from the value the event measured.
            violation.threshold = failsafe.getThreshold();
            violation.currentPercentage = failSafeEvent.getActual();
            violationsByType.put(failSafeToSafeguard.get(failsafe.getCheck().getClass()), violation);

            List<FailSafeEventDetail> details = failSafeEvent.getDetails();
            // Details are attached only in detailed mode, which depends on createSyncResult having
            // set the flag field beforehand.
            if (Objects.nonNull(details) && !details.isEmpty() && Boolean.FALSE.equals(enableSyncLogsAndAlertsImprovement)) {
                // Each populate call replaces violation.data only when its own list is non-empty,
                // so with mixed detail types the last non-empty kind wins, checked as membership,
                // then groups, then users.
                populateUsersData(details, violation);
                populateGroupsData(details, violation);
                populateUserGroupMembershipData(details, violation);
            }

        }

        // Adds every configured safeguard, so the result lists all safeguards and not only the
        // violated ones.
        Map<Class, Integer> classNamesToThresholds = safeguardsService.getClassNamesToThresholds(safeguards);

        for (Map.Entry<Class, Integer> entry : classNamesToThresholds.entrySet()) {
            // Violated safeguards keep their event data; the others get a placeholder whose
            // current percentage equals the threshold, so threshold 10 gives threshold 10 and
            // current 10, with no data.
            if (!violationsByType.containsKey(failSafeToSafeguard.get(entry.getKey()))) {
                BaseSyncRunResult.Violation violation = new BaseSyncRunResult.Violation();
                violation.threshold = entry.getValue();
                violation.currentPercentage = entry.getValue();
                violationsByType.put(failSafeToSafeguard.get(entry.getKey()), violation);
            }
        }

        return violationsByType;
    }

    private void populateUsersData(List<FailSafeEventDetail> failSafeEventDetails,
                                   BaseSyncRunResult.Violation violation) {
        // Only UserFailSafeEventDetail entries count, and each contributes just the user name.
        List<BaseSyncRunResult.Data> usersData = new ArrayList<>();

        failSafeEventDetails.stream()
                .filter(UserFailSafeEventDetail.class::isInstance)
                .forEach(failSafeEventDetail -> {
            User user = ((UserFailSafeEventDetail) failSafeEventDetail).getUser();
            BaseSyncRunResult.UserData userData = new BaseSyncRunResult.UserData();
            userData.userName = user.getUserName();
            usersData.add(userData);
        });

        if (!usersData.isEmpty()) {
            violation.data = usersData;
        }
    }

    private void populateGroupsData(List<FailSafeEventDetail> failSafeEventDetails,
                                    BaseSyncRunResult.Violation violation) {
        List<BaseSyncRunResult.Data> groupsData = new ArrayList<>();

        failSafeEventDetails.stream()
                .filter(GroupFailSafeEventDetail.class::isInstance)
                .forEach(failSafeEventDetail -> {
            Group group = ((GroupFailSafeEventDetail) failSafeEventDetail).getGroup();
            BaseSyncRunResult.GroupData groupData = new BaseSyncRunResult.GroupData();
            groupData.groupName = group.getGroupName();
            // A null member list is counted as zero users instead of being dereferenced.
            groupData.numOfUsers = group.getMemberExternalIds() == null ? 0 : group.getMemberExternalIds().size();
            groupsData.add(groupData);
        });

        if (!groupsData.isEmpty()) {
            violation.data = groupsData;
        }
    }

    private void populateUserGroupMembershipData(List<FailSafeEventDetail> failSafeEventDetails,
                                                 BaseSyncRunResult.Violation violation) {
        // Each entry pairs the group name and the user name from one membership detail.
        List<BaseSyncRunResult.Data> userGroupMembershipData = new ArrayList<>();

        failSafeEventDetails.stream()
                .filter(UserGroupFailSafeEventDetail.class::isInstance)
                .forEach(failSafeEventDetail -> {
                    User user = ((UserGroupFailSafeEventDetail) failSafeEventDetail).getUser();
                    Group group = ((UserGroupFailSafeEventDetail) failSafeEventDetail).getGroup();
                    BaseSyncRunResult.UserGroupData userGroupData = new BaseSyncRunResult.UserGroupData();
                    userGroupData.groupName = group.getGroupName();
                    userGroupData.userName = user.getUserName();
                    userGroupMembershipData.add(userGroupData);
                });

        if (!userGroupMembershipData.isEmpty()) {
            // Being the last populate call, this replaces any user or group data set earlier on
            // the same violation.
            violation.data = userGroupMembershipData;
        }
    }
}
