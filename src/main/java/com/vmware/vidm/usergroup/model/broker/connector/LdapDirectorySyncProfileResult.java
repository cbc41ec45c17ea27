package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * This is LdapDirectorySyncProfileResult
 *
 */
public class LdapDirectorySyncProfileResult {
    /**
     * Both fields stay null until their setters run. The schedule here is the structured
     * SyncSchedule, not the schedule string held by LdapSyncProfile.
     */
    private SyncSchedule syncSchedule;
    private IdentityCollection identityInfo;

    /**
     * Gets syncSchedule
     * @return syncSchedule
     */
    public SyncSchedule getSyncSchedule() {
        return syncSchedule;
    }

    /**
     * set syncSchedule
     * @param ldapSyncSchedule
     */
    public void setSyncSchedule(SyncSchedule ldapSyncSchedule) {
        this.syncSchedule = ldapSyncSchedule;
    }

    /**
     * gets identityInfo
     * @return identityInfo
     */
    public IdentityCollection getIdentityInfo() {
        return identityInfo;
    }

    /**
     * set identityInfo
     * @param identityInfo
     */
    public void setIdentityInfo(IdentityCollection identityInfo) {
        this.identityInfo = identityInfo;
    }
}
