/*
 * Carries what is needed to provision one user-group membership to a target: the membership
 * resource's internal id, the user and group ids, and their resource ids in the target.
 */
package com.vmware.vidm.usergroup.model;

import jakarta.annotation.Nullable;

public class UGMembershipProvisioningHolder {

    private String userResourceIdInTarget;

    private String groupResourceIdInTarget;

    private Long membershipResourceInternalId;

    private Long groupId;

    private Long userId;

    /**
     * Mind the parameter order: both target ids come before userId and groupId.
     */
    public UGMembershipProvisioningHolder(Long membershipResourceInternalId, String userResourceIdInTarget,  String groupResourceIdInTarget, Long userId, Long groupId) {
        this.membershipResourceInternalId = membershipResourceInternalId;
        this.userResourceIdInTarget = userResourceIdInTarget;
        this.groupResourceIdInTarget = groupResourceIdInTarget;
        this.userId = userId;
        this.groupId = groupId;
    }

    /**
     * Leaves the user's target resource id null, which matches the Nullable mark on its getter. It
     * can be filled in later with setUserResourceIdInTarget.
     */
    public UGMembershipProvisioningHolder(Long membershipResourceInternalId, String groupResourceIdInTarget, Long userId, Long groupId) {
        this.membershipResourceInternalId = membershipResourceInternalId;
        this.groupResourceIdInTarget = groupResourceIdInTarget;
        this.userId = userId;
        this.groupId = groupId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Nullable
    public String getUserResourceIdInTarget() {
        return userResourceIdInTarget;
    }

    public void setUserResourceIdInTarget(String userResourceIdInTarget) {
        this.userResourceIdInTarget = userResourceIdInTarget;
    }

    /**
     * The group's target id has no setter, so it stays as the constructor set it.
     */
    public String getGroupResourceIdInTarget() {
        return groupResourceIdInTarget;
    }

    public Long getMembershipResourceInternalId() {
        return membershipResourceInternalId;
    }

    public void setMembershipResourceInternalId(Long membershipResourceInternalId) {
        this.membershipResourceInternalId = membershipResourceInternalId;
    }
}
