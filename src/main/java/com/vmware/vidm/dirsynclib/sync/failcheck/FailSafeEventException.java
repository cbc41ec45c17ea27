/*
 * Checked exception carrying the events from every fail-safe check that tripped, plus the sync
 * plan they judged, so a handler can act on them. No message is passed to the superclass, so
 * getMessage returns null.
 */
package com.vmware.vidm.dirsynclib.sync.failcheck;

import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;

import java.util.List;

/**
 * Exception for FailSafe checks recommending failure.
 */
public final class FailSafeEventException extends Exception {
    private final List<FailSafeEvent> failSafeEvents;
    private final SyncActionPlan syncActionPlan;

    public FailSafeEventException(List<FailSafeEvent> failSafeEvents,
                                  SyncActionPlan syncActionPlan) {
        this.failSafeEvents = failSafeEvents;
        this.syncActionPlan = syncActionPlan;
    }

    public List<FailSafeEvent> getFailSafeEvents() {
        return failSafeEvents;
    }

    public SyncActionPlan getSyncActionPlan() {
        return syncActionPlan;
    }
}
