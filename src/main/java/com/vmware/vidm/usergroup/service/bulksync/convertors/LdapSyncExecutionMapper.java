/*
 * Maps a directory sync result from the connector into local LDAP sync execution records: one
 * execution summary plus lists of user operations, group operations, alerts and name-only group
 * DNs. The summary depends on the sync method: a full sync is recorded as completed with its end
 * time and success flag, and any other method as in progress with an alert count that builds up on
 * the passed SyncExecution across calls. Epoch-millisecond timestamps become UTC local times.
 * Every list builder treats a null list in the result as empty.
 */
package com.vmware.vidm.usergroup.service.bulksync.convertors;

import com.vmware.horizon.connector.management.rest.media.syncprofile.ConnectorSyncResult;
import com.vmware.horizon.connector.management.rest.media.syncprofile.eds.DirectorySyncResult;
import com.vmware.horizon.connector.model.Alert;
import com.vmware.horizon.connector.model.BaseSyncRunResult;
import com.vmware.horizon.connector.model.SyncRunResult;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionAlertDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionGroupDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionGroupNameOnlyDnDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionUserDb;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.List;

public class LdapSyncExecutionMapper {

    /**
     * Fixed to UTC so stored times do not depend on the server's default time zone.
     */
    private final static ZoneId utcZone = ZoneId.of("UTC");

    private LdapSyncExecutionMapper() {
    }

    /**
     * Example: 0 becomes 1970-01-01T00:00, and 3600000 becomes 1970-01-01T01:00.
     */
    public static LocalDateTime toLocalDateTime(long timestamp) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), utcZone);
    }

    public static LdapSyncExecution toLdapSyncExecution(SyncExecution syncExecution, final DirectorySyncResult directorySyncResult) {
        // Built as an LdapSyncExecutionDb entity and returned through the model interface.
        LdapSyncExecution ldapSyncExecution = new LdapSyncExecutionDb();

        ConnectorSyncResult connectorSyncResult = directorySyncResult.getConnectorSyncResult();
        SyncRunResult syncRunResult = connectorSyncResult.getSyncRunResult();

        ldapSyncExecution.setSyncExecutionUuid(connectorSyncResult.getSyncExecutionUUID());
        ldapSyncExecution.setSyncStartTime(toLocalDateTime(syncRunResult.getSyncStartTime()));

        if (syncExecution.getSyncMethod() == SyncExecutionMethod.FULL) {
            // Only a full sync records an end time and the connector's own success flag and alert
            // count.
            ldapSyncExecution.setSyncEndTime(toLocalDateTime(syncRunResult.getSyncEndTime()));
            ldapSyncExecution.setStatus(LdapSyncExecutionType.COMPLETED);
            ldapSyncExecution.setSuccess(connectorSyncResult.isSuccess());
            ldapSyncExecution.setNumAlerts(syncRunResult.getNumAlerts());
        } else {
            // Any other method leaves end time unset and success false, and adds this run's alerts
            // to the running total on syncExecution. Example: a total of 3 plus 2 new alerts
            // stores 5 and leaves 5 on syncExecution, so calling this twice for one result counts
            // those alerts twice.
            ldapSyncExecution.setStatus(LdapSyncExecutionType.INPROGRESS);
            ldapSyncExecution.setSuccess(false);
            syncExecution.setAggregatedAlertCount(syncExecution.getAggregatedAlertCount() + syncRunResult.getNumAlerts());
            ldapSyncExecution.setNumAlerts(syncExecution.getAggregatedAlertCount());
        }

        ldapSyncExecution.setSyncResultMessageKey(connectorSyncResult.getSyncResultMessageKey());
        ldapSyncExecution.setKeyArgs(connectorSyncResult.getKeyArgs());
        // Converted by constant name; valueOf throws IllegalArgumentException if the local enum
        // has no constant of that name.
        ldapSyncExecution.setSyncExecutionMethod(com.vmware.vidm.usergroup.model.broker.connector.SyncExecutionMethod
                .valueOf(syncExecution.getSyncMethod().name()));

        return ldapSyncExecution;
    }

    /**
     * Rows come out in order: user adds, then updates, then removes, each tagged with its
     * operation.
     */
    public static List<LdapSyncExecutionUserDb> getUserOperations(DirectorySyncResult directorySyncResult) {
        List<LdapSyncExecutionUserDb> userOperations = new LinkedList<>();
        addUsersToList(userOperations, directorySyncResult.getConnectorSyncResult().getSyncRunResult().getUserAdd(),
                LdapSyncExecutionOperation.ADD);
        addUsersToList(userOperations, directorySyncResult.getConnectorSyncResult().getSyncRunResult().getUserUpdate(),
                LdapSyncExecutionOperation.UPDATE);
        addUsersToList(userOperations, directorySyncResult.getConnectorSyncResult().getSyncRunResult().getUserRemove(),
                LdapSyncExecutionOperation.REMOVE);
        return userOperations;
    }

    /**
     * Same ordering as users, but each group row also carries the count reported with its name.
     */
    public static List<LdapSyncExecutionGroupDb> getGroupOperations(DirectorySyncResult directorySyncResult) {
        List<LdapSyncExecutionGroupDb> groupOperations = new LinkedList<>();
        addGroupsToList(groupOperations, directorySyncResult.getConnectorSyncResult().getSyncRunResult().getGroupAdd(),
                LdapSyncExecutionOperation.ADD);
        addGroupsToList(groupOperations,
                directorySyncResult.getConnectorSyncResult().getSyncRunResult().getGroupUpdate(),
                LdapSyncExecutionOperation.UPDATE);
        addGroupsToList(groupOperations,
                directorySyncResult.getConnectorSyncResult().getSyncRunResult().getGroupRemove(),
                LdapSyncExecutionOperation.REMOVE);
        return groupOperations;
    }

    public static List<LdapSyncExecutionAlertDb> getAlerts(DirectorySyncResult directorySyncResult) {
        List<LdapSyncExecutionAlertDb> alertsDb = new LinkedList<>();
        List<Alert> alerts = directorySyncResult.getConnectorSyncResult().getSyncRunResult().getAlerts();
        // A missing alert list yields an empty result.
        if (alerts != null) {
            for (Alert alert : alerts) {
                LdapSyncExecutionAlertDb alertDb = new LdapSyncExecutionAlertDb();
                // Level is stored as its enum ordinal, so reordering the level constants would
                // change what stored numbers mean.
                alertDb.setLevel(alert.getLevel().ordinal());
                // Type is stored by its key name rather than by ordinal.
                alertDb.setType(alert.getType().getKeyName());
                alertDb.setMessageKey(alert.getMessageKey());
                alertDb.setKeyArgsArray(alert.getKeyArgs());
                alertsDb.add(alertDb);
            }
        }
        return alertsDb;
    }

    public static List<LdapSyncExecutionGroupNameOnlyDnDb> getGroupNameOnlyDns(DirectorySyncResult directorySyncResult) {
        List<LdapSyncExecutionGroupNameOnlyDnDb> groupNameOnlyDnsDb = new LinkedList<>();
        List<String> dns = directorySyncResult.getConnectorSyncResult().getSyncRunResult().getGroupNameOnlyDNs();
        // A missing DN list yields an empty result, one row per DN otherwise.
        if (dns != null) {
            for (String dn : dns) {
                LdapSyncExecutionGroupNameOnlyDnDb groupNameOnlyDnDb = new LdapSyncExecutionGroupNameOnlyDnDb();
                groupNameOnlyDnDb.setName(dn);
                groupNameOnlyDnsDb.add(groupNameOnlyDnDb);
            }
        }
        return groupNameOnlyDnsDb;
    }

    private static void addUsersToList(List<LdapSyncExecutionUserDb> userOperations, List<String> users,
            LdapSyncExecutionOperation operation) {
        // A null list adds nothing, so a category the connector left out produces no rows.
        if (users == null) {
            return;
        }
        for (String name : users) {
            LdapSyncExecutionUserDb userDb = new LdapSyncExecutionUserDb();
            userDb.setOperation(operation);
            userDb.setName(name);
            userOperations.add(userDb);
        }
    }

    private static void addGroupsToList(List<LdapSyncExecutionGroupDb> groupOperations,
            List<BaseSyncRunResult.NameCount> groups, LdapSyncExecutionOperation operation) {
        // A null list adds nothing, as for users.
        if (groups == null) {
            return;
        }
        for (BaseSyncRunResult.NameCount nameCount : groups) {
            LdapSyncExecutionGroupDb groupDb = new LdapSyncExecutionGroupDb();
            groupDb.setOperation(operation);
            groupDb.setName(nameCount.getName());
            // The count from the connector's name-count pair is stored alongside the group name.
            groupDb.setCount(nameCount.getCount());
            groupOperations.add(groupDb);
        }
    }
}
