/*
 * Count of differences for one item plus a flag marking it critical; the setters return this so
 * values can be chained.
 */
package com.vmware.vidm.usergroup.model.migration.reporting.state;

public class DiffInfo {
    private int count;
    private boolean critical;

    /**
     * Default construction gives a count of 0 and a non-critical flag.
     */
    public DiffInfo() {}

    public DiffInfo(final int count, final boolean critical) {
        this.count = count;
        this.critical = critical;
    }

    public int getCount() {
        return count;
    }

    public DiffInfo setCount(final int count) {
        this.count = count;
        return this;
    }

    public boolean isCritical() {
        return critical;
    }

    public DiffInfo setCritical(final boolean critical) {
        this.critical = critical;
        return this;
    }
}
