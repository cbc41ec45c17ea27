package com.vmware.vidm.accesscontrol.model;

import jakarta.ws.rs.core.Response;

import java.util.UUID;

public class RuleSetAssociationsOperationsResponse extends RuleSetAssociations {
    /**
     * Null until setCode or withCode runs, and getCode then returns 0.
     * Response.Status.fromStatusCode returns null for codes it has no constant for; getCode then
     * returns the raw code kept in statusCode.
     */
    private Response.Status            code;
    private transient int              statusCode;
    private String                      reasonKey; // internationalisation reason code to be translated into user string
    private String                      reason; // userfriendly string that response is set to

    public int getCode() {
        return code != null ? code.getStatusCode() : statusCode;
    }

    public void setCode(final int code) {
        this.code = Response.Status.fromStatusCode(code);
        this.statusCode = code;
    }

    public RuleSetAssociationsOperationsResponse withCode(final int code) {
        this.code = Response.Status.fromStatusCode(code);
        this.statusCode = code;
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
