/*
 * Shared state passed through a sync pipeline. It holds users, groups and alerts in list
 * accumulators, plus a map from FSP SIDs to parent group DNs.
 */
package com.vmware.vidm.dirsynclib.sync.directory.accumulators;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.Alert;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncDataAccumulator {

    private UserAccumulator userAccumulator = new UserAccumulator();
    private GroupAccumulator groupAccumulator = new GroupAccumulator();
    private AlertAccumulator alertAccumulator = new AlertAccumulator();

    /**
     * Starts as an empty map, so readers get an empty map, not null, if no action sets it.
     */
    private Map<String, Set<String>> fspSidToPrarentGroupDns = new HashMap<>();

    public void accumulateUser(User user) {
        userAccumulator.accumulate(user);
    }

    public void accumulateAlert(Alert alert) {
        alertAccumulator.accumulate(alert);
    }

    public void accumulateUsers(List<User> user) {
        userAccumulator.accumulate(user);
    }

    public void accumulateUsers(Collection<User> user) {
        userAccumulator.accumulate(user);
    }


    public void accumulateGroups(List<Group> group) {
        groupAccumulator.accumulate(group);
    }

    public void accumulateGroups(Collection<Group> group) {
        groupAccumulator.accumulate(group);
    }

    public void accumulateAlerts(List<Alert> alert) {
        alertAccumulator.accumulate(alert);
    }

    public void accumulateAlerts(Collection<Alert> alert) {
        alertAccumulator.accumulate(alert);
    }

    public void accumulateFspSidsToParentGroupDns(Map<String, Set<String>> fspsToParentGroupDns) {
        // Replaces the whole map rather than merging into it, so a second call discards the first
        // map's entries.
        this.fspSidToPrarentGroupDns = fspsToParentGroupDns;
    }

    public Map<String, Set<String>> getAllFspSidsToParentGroupDns() {
        return fspSidToPrarentGroupDns;
    }

    public Collection<User> getUsers() {
        // The live backing list; actions that modify it change what the builder later sees.
        return userAccumulator.get();
    }

    public Collection<Group> getGroups() {
        return groupAccumulator.get();
    }

    public Collection<Alert> getAlerts() {
        return alertAccumulator.get();
    }
}
