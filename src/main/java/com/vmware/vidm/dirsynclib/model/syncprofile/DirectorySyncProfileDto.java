/*
 * Keeps four sync-profile parts together, each with only a getter, so their references cannot be
 * replaced after construction.
 */
package com.vmware.vidm.dirsynclib.model.syncprofile;

import com.vmware.horizon.connector.model.Safeguards;
import com.vmware.horizon.connector.model.UserFilter;
import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer object bundling the sync schedule, safeguards, identity info and user filters of a sync profile.
 */
public class DirectorySyncProfileDto {
    /**
     * These defaults survive only through the private no-arg constructor; the public constructor
     * overwrites every field with its arguments, including null.
     */
    private SyncSchedule syncSchedule = new SyncSchedule();
    private Safeguards safeguards = new Safeguards();
    private IdentityCollection identityInfo = new IdentityCollection();
    private List<UserFilter> userFilters = new ArrayList<>();

    //hide
    @SuppressWarnings("unused")
    private DirectorySyncProfileDto() {
    }

    /**
     * Argument order differs from the field order: safeguards, identity info, user filters, then
     * schedule.
     */
    public DirectorySyncProfileDto(Safeguards safeguards, IdentityCollection identityInfo, List<UserFilter> userFilters, SyncSchedule syncSchedule) {
        this.safeguards = safeguards;
        this.userFilters = userFilters;
        this.syncSchedule = syncSchedule;
        this.identityInfo = identityInfo;
    }

    public SyncSchedule getSyncSchedule() {
        return syncSchedule;
    }

    public Safeguards getSafeguards() {
        return safeguards;
    }

    public List<UserFilter> getUserFilters() {
        return userFilters;
    }

    public IdentityCollection getIdentityInfo() {
        return identityInfo;
    }
}
