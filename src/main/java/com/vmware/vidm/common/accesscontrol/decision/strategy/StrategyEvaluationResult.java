package com.vmware.vidm.common.accesscontrol.decision.strategy;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Class that encapsulates a result after strategy evaluation of a rule for a request
 */
@ParametersAreNonnullByDefault
public class StrategyEvaluationResult {
    private ResourceInformation resourceInformation;
    private Optional<RuleTO> matchedRule;
    private boolean hasRulesWithMissingConditions;
    private boolean isMatched;

    /**
     * Named so that the positional boolean arguments to the constructor read clearly at each call
     * site.
     */
    private static final boolean MATCHED = true;
    private static final boolean NO_MATCH = false;
    static final Optional<RuleTO> OPTIONAL_EMPTY_RULE = Optional.empty();
    static final boolean NO_RULES_WITH_MISSING_CONDITIONS = false;

    /**
     * Private so that instances come only from the three factories below. The valid combinations
     * are: matched with a rule, not matched with the missing-conditions flag, and matched with no
     * rule.
     */
    private StrategyEvaluationResult(ResourceInformation resourceInformation,
                                     Optional<RuleTO> matchedRule,
                                     boolean hasRulesWithMissingConditions,
                                     boolean isMatched) {
        this.resourceInformation = resourceInformation;
        this.matchedRule = matchedRule;
        this.isMatched = isMatched;
        this.hasRulesWithMissingConditions = hasRulesWithMissingConditions;
    }

    /**
     * Static method to return a strategy evaluation result when a rule is matched.
     * @param resourceInformation the resource information supplied in this strategy evaluation request
     * @param matchedRule the rule that matched in this strategy evaluation call
     * @return an instance of this object with resourceInformation and matchedRule fields set and `isMatched` set to true
     */
    public static StrategyEvaluationResult foundMatchedRule(ResourceInformation resourceInformation,
                                                            RuleTO matchedRule) {
        // The missing-conditions flag is always false on a match. ofNullable means a null rule
        // yields isMatched true with an empty rule, the same shape as unprotectedResource.
        return new StrategyEvaluationResult(resourceInformation,
                Optional.ofNullable(matchedRule),
                NO_RULES_WITH_MISSING_CONDITIONS,
                MATCHED);
    }

    /**
     * Static method to return a strategy evaluation result when no rule is matched.
     * @param resourceInformation the resource information supplied in this strategy evaluation call
     * @param hasRulesWithMissingConditions whether this strategy result contains rules with missing conditions
     * @return an instance of this object with
     * matchedRule set to optional.empty() and `isMatched` set to false
     */
    public static StrategyEvaluationResult noMatchedRule(ResourceInformation resourceInformation,
                                                         boolean hasRulesWithMissingConditions) {
        // This is the only factory that can set hasRulesWithMissingConditions to true. The rule is
        // always empty here.
        return new StrategyEvaluationResult(resourceInformation,
                OPTIONAL_EMPTY_RULE,
                hasRulesWithMissingConditions,
                NO_MATCH);
    }

    /**
     * Static method to return a strategy evaluation result when a rule matching is ignored
     * @param resourceInformation the resource information supplied in this strategy evaluation call
     * @return an instance of this object with
     * matchedRule set to optional.empty() and `isMatched` set to true
     */
    public static StrategyEvaluationResult unprotectedResource(ResourceInformation resourceInformation) {
        // isMatched is true but the rule is empty, so callers must not expect a rule just because
        // isMatched is true.
        return new StrategyEvaluationResult(resourceInformation,
                Optional.empty(),
                NO_RULES_WITH_MISSING_CONDITIONS,
                MATCHED);
    }

    /**
     * @return the resource information supplied in this strategy evaluation call.
     */
    public ResourceInformation getResourceInformation() {
        return resourceInformation;
    }

    /**
     * @return the matched rule for this strategy evaluation call.
     */
    public Optional<RuleTO> getMatchedRule() {
        return matchedRule;
    }

    /**
     * @return whether there are rules with missing conditions
     */
    public boolean hasRulesWithMissingConditions() {
        return hasRulesWithMissingConditions;
    }

    /**
     * @return whether a rule matched for this strategy supplied in this strategy evaluation call.
     */
    public boolean isMatched() {
        // True for both matched rules and unprotected resources. Check getMatchedRule to tell them
        // apart.
        return isMatched;
    }
}
