package com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck;

import com.vmware.vidm.dirsynclib.sync.failcheck.FailSafe;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEvent;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent.FailSafeEventDetail;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base for checks that turn a SyncActionPlan into an optional FailSafeEvent. Checks return null
 * when nothing crosses the threshold, and FailSafeEngine relies on that.
 */
public abstract class AbstractFailSafeCheck
    implements FailSafeCheck {

    /**
     * Final so every check prints uniformly by reflection in logs and event output.
     */
    @Override
    public final String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Create a FailSafeEvent from FailSafeEventDetails objects if the actual value
     * exceeds the max permitted by the FailSafe threshold. Returns null otherwise,
     * to allow easier control flow in calling function.
     */
    protected FailSafeEvent getFailSafeEventWhenThresholdCrossed(
        FailSafe failsafe, List<FailSafeEventDetail> details, int actual) {

        FailSafeEvent event = null;

        // The comparison is strict: with threshold 5, an actual of 5 returns null and 6 raises the
        // event.
        if (actual > failsafe.getThreshold()) {
            event = new FailSafeEvent();
            event.setFailSafe(failsafe);
            event.setActual(actual);
            event.setDetails(details);
        }

        return event;
    }

    /**
     * Create a FailSafeEvent with the given max actual value if any FailSafeEventDetails
     * exist. Returns null if no FailSafeEventDetails exist.
     */
    protected FailSafeEvent getFailSafeEvent(
        FailSafe failsafe, List<FailSafeEventDetail> failSafeEventDetails, int maxActual) {
        FailSafeEvent event = null;

        // The threshold is not compared here. Callers must add only the details that already
        // crossed it, and pass the largest offending value.
        if (!failSafeEventDetails.isEmpty()) {
            event = new FailSafeEvent();
            event.setFailSafe(failsafe);
            event.setActual(maxActual);
            event.setDetails(failSafeEventDetails);
        }

        return event;
    }
}
