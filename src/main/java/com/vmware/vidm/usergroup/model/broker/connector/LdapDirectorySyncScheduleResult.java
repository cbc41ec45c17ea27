/*
 * Wraps one SyncSchedule so it can be passed or serialized as a single result object. The
 * no-argument constructor and the setter keep it mutable, and the schedule may be null.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The sync schedule of one LDAP directory configuration.
 */
public class LdapDirectorySyncScheduleResult {

    private SyncSchedule syncSchedule;

    public LdapDirectorySyncScheduleResult() {
    }

    public LdapDirectorySyncScheduleResult(SyncSchedule syncSchedule) {
        this.syncSchedule = syncSchedule;
    }

    public SyncSchedule getSyncSchedule() {
        return syncSchedule;
    }

    public void setSyncSchedule(SyncSchedule syncSchedule) {
        this.syncSchedule = syncSchedule;
    }

    @Override
    public String toString() {
        return "LdapDirectorySyncScheduleResult{syncSchedule=" + syncSchedule + "}";
    }
}
