package com.vmware.vidm.dirsynclib.sync.failcheck;

import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.FailSafeCheck;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class FailSafeEngine {
    /**
     * Apply a FailSafeChecks to a SyncActionPlan. Throws an exception if any of the checks fail.
     *
     * @throws FailSafeEventException if any of the checks recommended throwing an
     *                                exception, allowing the exception handler to act on the
     *                                issues identified by the checks.
     */
    public void apply(@Nonnull CanonicalDirectory existing,
                      @Nonnull SyncActionPlan syncActionPlan,
                      @Nullable List<FailSafe> failSafes ) throws FailSafeEventException {
        // A null or empty list means no safeguards are configured, so the sync is never blocked
        // here.
        if (CollectionUtils.isEmpty(failSafes))
        {
            return;
        }
        List<FailSafeEvent> failSafeEvents = new ArrayList<>();
        // Every check runs even after one fails, so the exception reports all violations together,
        // not just the first.
        for (FailSafe failSafe : failSafes) {
            FailSafeCheck failSafeCheck = failSafe.getCheck();

            // A FailSafe must have a check set; a null check throws NullPointerException here.
            FailSafeEvent failSafeEvent = failSafeCheck.check(existing, syncActionPlan, failSafe);
            if (failSafeEvent != null) {
                failSafeEvents.add(failSafeEvent);
            }
        }
        // Events are collected in list order. The plan is attached so the handler can act on the
        // changes that tripped them.
        if (!failSafeEvents.isEmpty()) {
            throw new FailSafeEventException(failSafeEvents,
                                             syncActionPlan);
        }
    }
}
