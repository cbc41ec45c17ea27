/*
 * Count paired with a flag saying whether it breaches a threshold. Both default to 0 and false,
 * and the setters return this for chaining.
 */
package com.vmware.vidm.usergroup.model.migration.reporting.state;

public class DiffStat {
    private int count;
    private boolean breachesThreshold;

    public boolean isBreachesThreshold() {
        return breachesThreshold;
    }

    public DiffStat setBreachesThreshold(final boolean breachesThreshold) {
        this.breachesThreshold = breachesThreshold;
        return this;
    }

    public int getCount() {
        return count;
    }

    public DiffStat setCount(final int count) {
        this.count = count;
        return this;
    }
}
