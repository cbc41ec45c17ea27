/*
 * Serializable pair of a rule list and its expiry, built with chained setters that return this and
 * stored in the rules cache.
 */
package com.vmware.vidm.common.accesscontrol.retrieval;

import com.vmware.vidm.accesscontrol.RuleTO;

import java.io.Serializable;
import java.util.List;

public class EffectiveRules implements Serializable {
    /**
     * Epoch seconds, as tested by didRulesExpire; if left at 0 it counts as already expired.
     */
    private long rulesExpiry;
    private List<RuleTO> rules;

    public EffectiveRules expiresAt(long rulesExpiry) {
        this.rulesExpiry = rulesExpiry;
        return this;
    }

    public EffectiveRules withRules(List<RuleTO> rules) {
        this.rules = rules;
        return this;
    }

    public long getRulesExpiry() {
        return rulesExpiry;
    }

    public List<RuleTO> getRules() {
        return rules;
    }
}
