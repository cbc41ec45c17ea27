/*
 * Three percentage limits for entity diffs. They separate critical attribute differences from
 * non-critical ones and also cover the share of missing entities. There are plain setters for
 * deserialization and with-methods that return this for chaining.
 */
package com.vmware.vidm.usergroup.model.migration.config;

public class EntityDiffThreshold {
    /**
     * These are primitive doubles, so an unset limit reads as 0.0 rather than null. A missing
     * value cannot be told apart from an explicit zero.
     */
    private double criticalAttributeDiffPercent;
    private double nonCriticalAttributeDiffPercent;
    private double missingCountPercent;

    public double getCriticalAttributeDiffPercent() {
        return criticalAttributeDiffPercent;
    }

    public void setCriticalAttributeDiffPercent(double criticalAttributeDiffPercent) {
        this.criticalAttributeDiffPercent = criticalAttributeDiffPercent;
    }

    public double getNonCriticalAttributeDiffPercent() {
        return nonCriticalAttributeDiffPercent;
    }

    public void setNonCriticalAttributeDiffPercent(double nonCriticalAttributeDiffPercent) {
        this.nonCriticalAttributeDiffPercent = nonCriticalAttributeDiffPercent;
    }

    public double getMissingCountPercent() {
        return missingCountPercent;
    }

    public void setMissingCountPercent(double missingCountPercent) {
        this.missingCountPercent = missingCountPercent;
    }

    /**
     * Returns the same instance, so chained calls all update one object.
     */
    public EntityDiffThreshold withCriticalAttributeDiffPercent(double criticalAttributeDiffPercent) {
        this.criticalAttributeDiffPercent = criticalAttributeDiffPercent;
        return this;
    }

    public EntityDiffThreshold withNonCriticalAttributeDiffPercent(double nonCriticalAttributeDiffPercent) {
        this.nonCriticalAttributeDiffPercent = nonCriticalAttributeDiffPercent;
        return this;
    }

    public EntityDiffThreshold withMissingCountPercent(double missingCountPercent) {
        this.missingCountPercent = missingCountPercent;
        return this;
    }
}
