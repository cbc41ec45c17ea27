/*
 * Per-resource evaluation output holding a display name, a desired hash and optional membership
 * info, filled through chained with-methods that each return this.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model;

import java.util.Optional;

public class ProvisioningStateEntityEvaluationResult {
    String displayName;
    String desiredHash;
    /**
     * Defaults to empty; the evaluator services in this package set only the hash and display
     * name, so their results keep this empty.
     */
    Optional<MembershipInfo> membershipInfo = Optional.empty();

    public Optional<MembershipInfo> getMembershipInfo() {
        return membershipInfo;
    }

    public String getDesiredHash() {
        return desiredHash;
    }

    public ProvisioningStateEntityEvaluationResult withDesiredHash(String hash) {
        this.desiredHash = hash;

        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ProvisioningStateEntityEvaluationResult withDisplayName(String displayName) {
        this.displayName = displayName;

        return this;
    }

    public ProvisioningStateEntityEvaluationResult withMembershipInfo(Optional<MembershipInfo> membershipInfo) {
        this.membershipInfo = membershipInfo;

        return this;
    }
}
