package com.vmware.horizon.connector.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vidm.usergroup.broker.connector.SyncSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a sync run changed or would change: user names (or, when only numbers are kept, a single
 * count as text) per operation, group names with member counts per operation, safeguard
 * violations keyed by safeguard name, alerts, the schedule, the group DNs synced by name only, and
 * the start and end times in epoch milliseconds. A list left null means nothing of that kind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseSyncRunResult {

    private List<String> userAdd;
    private List<String> userUpdate;
    private List<String> userRemove;
    private List<NameCount> groupAdd;
    private List<NameCount> groupUpdate;
    private List<NameCount> groupRemove;
    private Map<String, Violation> violationsByType;
    private List<Alert> alerts;
    private SyncSchedule syncSchedule;
    private List<String> groupNameOnlyDNs;
    private long syncStartTime;
    private long syncEndTime;
    private Long numAlerts;

    public BaseSyncRunResult() {
    }

    /**
     * Copies every field of the given result; the lists and maps are shared, not copied.
     */
    public BaseSyncRunResult(BaseSyncRunResult other) {
        this.userAdd = other.userAdd;
        this.userUpdate = other.userUpdate;
        this.userRemove = other.userRemove;
        this.groupAdd = other.groupAdd;
        this.groupUpdate = other.groupUpdate;
        this.groupRemove = other.groupRemove;
        this.violationsByType = other.violationsByType;
        this.alerts = other.alerts;
        this.syncSchedule = other.syncSchedule;
        this.groupNameOnlyDNs = other.groupNameOnlyDNs;
        this.syncStartTime = other.syncStartTime;
        this.syncEndTime = other.syncEndTime;
        this.numAlerts = other.numAlerts;
    }

    public List<String> getUserAdd() {
        return userAdd;
    }

    public void setUserAdd(List<String> userAdd) {
        this.userAdd = userAdd;
    }

    public List<String> getUserUpdate() {
        return userUpdate;
    }

    public void setUserUpdate(List<String> userUpdate) {
        this.userUpdate = userUpdate;
    }

    public List<String> getUserRemove() {
        return userRemove;
    }

    public void setUserRemove(List<String> userRemove) {
        this.userRemove = userRemove;
    }

    public List<NameCount> getGroupAdd() {
        return groupAdd;
    }

    public void setGroupAdd(List<NameCount> groupAdd) {
        this.groupAdd = groupAdd;
    }

    public List<NameCount> getGroupUpdate() {
        return groupUpdate;
    }

    public void setGroupUpdate(List<NameCount> groupUpdate) {
        this.groupUpdate = groupUpdate;
    }

    public List<NameCount> getGroupRemove() {
        return groupRemove;
    }

    public void setGroupRemove(List<NameCount> groupRemove) {
        this.groupRemove = groupRemove;
    }

    public Map<String, Violation> getViolationsByType() {
        return violationsByType;
    }

    public void setViolationsByType(Map<String, Violation> violationsByType) {
        this.violationsByType = violationsByType;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;
    }

    public SyncSchedule getSyncSchedule() {
        return syncSchedule;
    }

    public void setSyncSchedule(SyncSchedule syncSchedule) {
        this.syncSchedule = syncSchedule;
    }

    public List<String> getGroupNameOnlyDNs() {
        return groupNameOnlyDNs;
    }

    public void setGroupNameOnlyDNs(List<String> groupNameOnlyDNs) {
        this.groupNameOnlyDNs = groupNameOnlyDNs;
    }

    public long getSyncStartTime() {
        return syncStartTime;
    }

    public void setSyncStartTime(long syncStartTime) {
        this.syncStartTime = syncStartTime;
    }

    public long getSyncEndTime() {
        return syncEndTime;
    }

    public void setSyncEndTime(long syncEndTime) {
        this.syncEndTime = syncEndTime;
    }

    /**
     * Null until set; a result built for a run that raised no alert may leave it unset.
     */
    public Long getNumAlerts() {
        return numAlerts;
    }

    public void setNumAlerts(Long numAlerts) {
        this.numAlerts = numAlerts;
    }

    /**
     * A group name with a count, such as its number of members.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NameCount {
        private String name;
        private int count;

        public NameCount() {
        }

        public NameCount(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public String toString() {
            return "NameCount{name=" + name + ", count=" + count + "}";
        }
    }

    /**
     * A safeguard that a run crossed, or that it only reports: the configured threshold and the
     * percentage the run reached, both in percent, with the users, groups or memberships that
     * caused it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Violation {
        public int threshold;
        public int currentPercentage;
        public List<Data> data = new ArrayList<>();
    }

    /**
     * One entry of a violation's details; the subclass says what kind of entry it is.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = UserData.class, name = "user"),
            @JsonSubTypes.Type(value = GroupData.class, name = "group"),
            @JsonSubTypes.Type(value = UserGroupData.class, name = "userGroup")})
    public abstract static class Data {
    }

    public static class UserData extends Data {
        public String userName;
    }

    public static class GroupData extends Data {
        public String groupName;
        public int numOfUsers;
    }

    public static class UserGroupData extends Data {
        public String groupName;
        public String userName;
    }
}
