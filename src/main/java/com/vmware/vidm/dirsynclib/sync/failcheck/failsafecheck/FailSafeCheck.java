package com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck;

import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafe;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;

/**
 * Each implementation measures one kind of change in the plan against the failsafe threshold. It
 * returns null when the change stays within it, so callers must check for null.
 */
public interface FailSafeCheck {

    /**
     * Checks a failsafe rule against a sync action plan.
     *
     * @param existing existing directory
     * @param syncActionPlan changes to the existing directory as per detected diff
     * @param failsafe safeguard against these changes
     * @return failsafe event if the check has failed, otherwise null
     */
    public FailSafeEvent check(CanonicalDirectory existing, SyncActionPlan syncActionPlan, FailSafe failsafe);
}
