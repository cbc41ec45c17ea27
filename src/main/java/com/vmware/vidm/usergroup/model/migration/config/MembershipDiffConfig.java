/*
 * Membership diff settings with two thresholds: a general one and one for users with devices. Both
 * are plain fields with setters and chaining with-methods.
 */
package com.vmware.vidm.usergroup.model.migration.config;

public class MembershipDiffConfig {
    /**
     * Either threshold stays null until set; nothing here falls back from one to the other.
     */
    private MembershipDiffThreshold threshold;
    private MembershipDiffThreshold thresholdForUsersWithDevices;

    public MembershipDiffThreshold getThreshold() {
        return threshold;
    }

    public void setThreshold(MembershipDiffThreshold threshold) {
        this.threshold = threshold;
    }

    public MembershipDiffThreshold getThresholdForUsersWithDevices() {
        return thresholdForUsersWithDevices;
    }

    public void setThresholdForUsersWithDevices(
            MembershipDiffThreshold thresholdForUsersWithDevices) {
        this.thresholdForUsersWithDevices = thresholdForUsersWithDevices;
    }

    public MembershipDiffConfig withThreshold(MembershipDiffThreshold threshold) {
        this.threshold = threshold;
        return this;
    }

    public MembershipDiffConfig withThresholdForUsersWithDevices(
            MembershipDiffThreshold thresholdForUsersWithDevices
    ) {
        this.thresholdForUsersWithDevices = thresholdForUsersWithDevices;
        return this;
    }
}
