/*
 * Carries an expiry, a list of RuleTO entries and a link. Each chained method assigns one field
 * and returns the same instance, and plain getters read the fields back. JSON deserialization
 * skips properties the class does not declare.
 */
package com.vmware.vidm.common.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthTokenRuleTO {

    private long expiry;
    private List<RuleTO> rules;
    private String link;

    /**
     * Leaves expiry at 0 and rules and link null until the chained methods run.
     */
    public AuthTokenRuleTO() {

    }

    public AuthTokenRuleTO expiresAt(long expiry) {
        this.expiry = expiry;
        return this;
    }

    public AuthTokenRuleTO withRules(List<RuleTO> rules) {
        this.rules = rules;
        return this;
    }

    public AuthTokenRuleTO refetchLink(String link) {
        this.link = link;
        return this;
    }

    public long getExpiry() {
        return expiry;
    }

    public List<RuleTO> getRules() {
        return rules;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Expiry=").append(expiry).append("; Link=").append(link)
                .append("; Rules").append(rules).toString();
    }
}
