/*
 * Groups the user, group and membership diff settings into one object. Each part has a plain
 * setter for deserialization and a with-method that returns this for building in code.
 */
package com.vmware.vidm.usergroup.model.migration.config;

public class MigrationDiffConfig {
    /**
     * Each part is null until set. Anyone reading these must handle an absent section.
     */
    private UserDiffConfig userDiffConfig;
    private GroupDiffConfig groupDiffConfig;
    private MembershipDiffConfig membershipDiffConfig;

    public UserDiffConfig getUserDiffConfig() {
        return userDiffConfig;
    }

    public void setUserDiffConfig(UserDiffConfig userDiffConfig) {
        this.userDiffConfig = userDiffConfig;
    }

    public GroupDiffConfig getGroupDiffConfig() {
        return groupDiffConfig;
    }

    public void setGroupDiffConfig(GroupDiffConfig groupDiffConfig) {
        this.groupDiffConfig = groupDiffConfig;
    }

    public MembershipDiffConfig getMembershipDiffConfig() {
        return membershipDiffConfig;
    }

    public void setMembershipDiffConfig(MembershipDiffConfig membershipDiffConfig) {
        this.membershipDiffConfig = membershipDiffConfig;
    }

    /**
     * Stores the given reference as is and returns the receiver, so chained calls all fill the
     * same instance.
     */
    public MigrationDiffConfig withUserDiffConfig(UserDiffConfig userDiffConfig) {
        this.userDiffConfig = userDiffConfig;
        return this;
    }

    public MigrationDiffConfig withGroupDiffConfig(GroupDiffConfig groupDiffConfig) {
        this.groupDiffConfig = groupDiffConfig;
        return this;
    }

    public MigrationDiffConfig withMembershipDiffConfig(MembershipDiffConfig membershipDiffConfig) {
        this.membershipDiffConfig = membershipDiffConfig;
        return this;
    }
}
