/*
 * Two percentage limits for membership diffs, one for missing members and one for new members.
 */
package com.vmware.vidm.usergroup.model.migration.config;

public class MembershipDiffThreshold {
    /**
     * These are primitive doubles, so an unset limit reads as 0.0. A zero cannot be told apart
     * from an absent value.
     */
    private double missingCountPercent;
    private double newCountPercent;

    public double getMissingCountPercent() {
        return missingCountPercent;
    }

    public void setMissingCountPercent(double missingCountPercent) {
        this.missingCountPercent = missingCountPercent;
    }

    public double getNewCountPercent() {
        return newCountPercent;
    }

    public void setNewCountPercent(double newCountPercent) {
        this.newCountPercent = newCountPercent;
    }

    /**
     * Returns this so that both limits can be set in one chain.
     */
    public MembershipDiffThreshold withMissingCountPercent(double missingCountPercent) {
        this.missingCountPercent = missingCountPercent;
        return this;
    }

    public MembershipDiffThreshold withNewCountPercent(double newCountPercent) {
        this.newCountPercent = newCountPercent;
        return this;
    }
}
