package com.vmware.vidm.dirsynclib.sync.failcheck;

import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.FailSafeCheck;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

// Represents a fail-safe, i.e., threshold that defines the appropriate action based on
// the outcome of the enclosed check, e.g., if more than 5% of the users would be deleted stop and
// report an error.
public final class FailSafe {
    private FailSafeCheck check;
    /**
     * Percentage ceiling for the check. An event is raised only when the computed percentage is
     * strictly greater, so 5 still permits exactly 5%.
     */
    private int threshold;

    public FailSafeCheck getCheck() {
        return check;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setCheck(FailSafeCheck check) {
        this.check = check;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
