package com.vmware.vidm.accesscontrol.model;

import java.util.UUID;

public class RuleSetAssociationsOperationsResponse extends RuleSetAssociations {
    /**
     * 0 until setCode or withCode runs. Any number is kept, also one that Response.Status has no
     * constant for.
     */
    private int                         code;
    private String                      reasonKey; // internationalisation reason code to be translated into user string
    private String                      reason; // userfriendly string that response is set to

    public int getCode() {
        return code;
    }

    public void setCode(final int code) {
        this.code = code;
    }

    public RuleSetAssociationsOperationsResponse withCode(final int code) {
        this.code = code;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    public String getReasonKey() {
        return reasonKey;
    }

    public void setReasonKey(final String reasonKey) {
        this.reasonKey = reasonKey;
    }

    public RuleSetAssociationsOperationsResponse withReasonKey(final String reasonKey) {
        this.reasonKey = reasonKey;
        return this;
    }

    public RuleSetAssociationsOperationsResponse withReason(final String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Overridden so that chaining keeps the subclass type. The inherited list with methods still
     * return RuleSetAssociations.
     */
    @Override
    public RuleSetAssociationsOperationsResponse withRuleSetId(final UUID rulesetId) {
        this.setRuleSetId(rulesetId);
        return this;
    }
}
