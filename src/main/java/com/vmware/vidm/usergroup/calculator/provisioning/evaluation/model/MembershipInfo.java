/*
 * Fluent holder pairing a user provisioning-state internal id with a group provisioning-state
 * internal id; both stay null until their with-method is called, and each with-method returns this
 * so calls can be chained.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model;

public class MembershipInfo {

    Long userProvStateInternalId;
    Long groupProvStateInternalId;

    public Long getUserProvStateInternalId() {
        return userProvStateInternalId;
    }

    public Long getGroupProvStateInternalId() {
        return groupProvStateInternalId;
    }

    public MembershipInfo withUserProvStateInternalId(Long userResourceInternalId) {
        this.userProvStateInternalId = userResourceInternalId;

        return this;
    }

    public MembershipInfo withGroupProvStateInternalId(Long groupProvStateInternalId) {
        this.groupProvStateInternalId = groupProvStateInternalId;

        return this;
    }
}
