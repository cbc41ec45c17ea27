/*
 * User diff settings that add a second entity threshold, applied to users with devices, on top of
 * the inherited ones.
 */
package com.vmware.vidm.usergroup.model.migration.config;

public class UserDiffConfig extends EntityDiffConfig<UserDiffConfig> {
    /**
     * Separate from the inherited threshold. It stays null unless set.
     */
    private EntityDiffThreshold thresholdForUsersWithDevices;

    public EntityDiffThreshold getThresholdForUsersWithDevices() {
        return thresholdForUsersWithDevices;
    }

    public void setThresholdForUsersWithDevices(EntityDiffThreshold thresholdForUsersWithDevices) {
        this.thresholdForUsersWithDevices = thresholdForUsersWithDevices;
    }

    public UserDiffConfig withThresholdForUsersWithDevices(
            EntityDiffThreshold thresholdForUsersWithDevices
    ) {
        this.thresholdForUsersWithDevices = thresholdForUsersWithDevices;
        return this;
    }
}
