/*
 * Decorates rule mapping. The delegate copies resources, actions and advice. Conditions are then
 * turned into a map keyed by operator, where each value maps a condition key to its values.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleCondition;
import com.vmware.vidm.accesscontrol.model.RuleConditionElement;
import com.vmware.vidm.accesscontrol.model.TokenRule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Decorator class for {@link RuleInTokenMapper}
 *
 */
public abstract class RuleInTokenMapperDecorator implements RuleInTokenMapper {

    @Autowired
    @Qualifier("delegate")
    private RuleInTokenMapper delegate;

    @Override
    public TokenRule toTokenRule(Rule rule) {
        TokenRule tokenRule = delegate.toTokenRule(rule);
        // Conditions are set only when the delegate produced a rule and the source has conditions.
        // For a null rule the delegate returns null, the check stops before rule.getConditions(),
        // and null is returned.
        if (tokenRule != null && rule.getConditions() != null) {
            // Collectors.toMap throws IllegalStateException on duplicate keys, so two conditions
            // with the same operator, or two elements in one condition with the same key, make
            // this mapping fail. For example, operator X with one element whose key is k and whose
            // values are [a, b] becomes {X: {k: [a, b]}}.
            tokenRule.setConditions((Map) rule.getConditions()
                    .stream()
                    .collect(Collectors.toMap(
                            RuleCondition::getOperator,
                            ruleCondition -> (Map) ruleCondition.getConditionElements()
                                    .stream()
                                    .collect(Collectors.toMap(
                                        RuleConditionElement::getConditionKey,
                                        RuleConditionElement::getValues))
                        )));
        }
        return tokenRule;
    }

    @Override
    public List<TokenRule> toTokenRule(List<Rule> source) {
        // Sends each element through this decorated single-rule method so that every rule gets its
        // conditions. A null list is not accepted here and throws a NullPointerException.
        return source
                .stream()
                .map(this::toTokenRule)
                .collect(Collectors.toList());
    }
}
