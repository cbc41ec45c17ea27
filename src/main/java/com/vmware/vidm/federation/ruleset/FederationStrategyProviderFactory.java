/*
 * Builds the rule-decision strategy registry for federation: a default evaluator plus strict and
 * non-strict in-order evaluators. The two in-order evaluators compare condition values with
 * EqualsAnyOperation, case-insensitively, on comma-separated user values. Both in-order matchers
 * first call isRuleConditionsMatched, which checks the injected RulesetCondition beans against the
 * user attributes and the rule's conditions. Only when that check passes do they fall through to
 * the inherited matching.
 */
package com.vmware.vidm.federation.ruleset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.vmware.vidm.common.accesscontrol.decision.matcher.DefaultActionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.DefaultConditionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.DefaultResourceMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.StrictConditionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.operation.Operation;
import com.vmware.vidm.common.accesscontrol.decision.strategy.DefaultStrategyEvaluator;
import com.vmware.vidm.common.accesscontrol.decision.strategy.InOrderStrategyEvaluator;
import com.vmware.vidm.common.accesscontrol.decision.strategy.RuleDecisionStrategy;
import com.vmware.vidm.common.accesscontrol.decision.strategy.StrategyProviderFactory;

import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extends {@link StrategyProviderFactory} by adding {@link EqualsAnyOperation} operation to the in-order strategies,
 * so that difference in case is ignored when comparing condition values
 */
@ParametersAreNonnullByDefault
@Component
public class FederationStrategyProviderFactory extends StrategyProviderFactory {

	/**
	 * Passed to every EqualsAnyOperation built here, so a user value "Sales" matches a rule value
	 * "sales".
	 */
	private static final boolean CASE_INSENSITIVE_EQUALITY = true;

	private final List<RulesetCondition> rulesetConditions;

	@Autowired	
	public FederationStrategyProviderFactory(List<RulesetCondition> rulesetConditions) {
		this.rulesetConditions = rulesetConditions;
		this.strategyRegistry = Maps.newHashMap();
		this.registerStrategyProvider(RuleDecisionStrategy.DEFAULT,
				new DefaultStrategyEvaluator(new DefaultResourceMatcher(), new DefaultActionMatcher(),
						new DefaultConditionMatcher()));
		this.registerStrategyProvider(RuleDecisionStrategy.INORDER_WITH_STRICT_MATCH,
				new InOrderStrategyEvaluator(new DefaultResourceMatcher(), new DefaultActionMatcher(),
						new StrictConditionMatcher(op -> new EqualsAnyOperation(CASE_INSENSITIVE_EQUALITY, ","))
				{
                    // Gate: if isRuleConditionsMatched fails the rule is rejected without
                    // consulting the strict matcher; otherwise the strict matcher's own result
                    // decides.
                    @Override
                    protected boolean matchConditions(Operation opName, Map<String, String> userAttributes,
							Map<String, List<String>> ruleConditionsMap) {
						// The enclosing instance is named explicitly because this anonymous
						// matcher subclass has no such method of its own.
						if (FederationStrategyProviderFactory.this.isRuleConditionsMatched(userAttributes, ruleConditionsMap)) {
                        return super.matchConditions(opName, userAttributes, ruleConditionsMap);
                    }

						return false;
                    }
				}));

		this.registerStrategyProvider(RuleDecisionStrategy.INORDER_WITH_NON_STRICT_MATCH,
				new InOrderStrategyEvaluator(new DefaultResourceMatcher(), new DefaultActionMatcher(),
						new DefaultConditionMatcher(op -> new EqualsAnyOperation(CASE_INSENSITIVE_EQUALITY, ","))
				{
                    // Same gate as the strict matcher, applied ahead of the non-strict matching.
                    @Override
                    protected boolean matchConditions(Operation opName, Map<String, String> userAttributes,
							Map<String, List<String>> ruleConditionsMap) {
						if (FederationStrategyProviderFactory.this.isRuleConditionsMatched(userAttributes, ruleConditionsMap)) {
                        return super.matchConditions(opName, userAttributes, ruleConditionsMap);
                    }

						return false;
                    }
				}));
	}

	/**
	 * Gives false only when a condition flagged required-when-data-is-present has a non-blank user
	 * value but its attribute name is absent from the rule's condition keys. Unflagged conditions,
	 * and those with a blank or absent user value, are filtered out, so an empty stream yields
	 * true. Example: the user has fed:groupUuids "a,b", that condition is flagged, and the rule
	 * lists only fed:orgNetworkId, so the result is false.
	 */
	@VisibleForTesting
	boolean isRuleConditionsMatched(Map<String, String> userAttributes,
			Map<String, List<String>> ruleConditionsMap) {
		return this.rulesetConditions.stream()
				.filter((authRuleCondition -> authRuleCondition.isRuleConditionRequiredWhenDataIsPresent()
						&& StringUtils.isNotBlank(
								userAttributes.get(authRuleCondition.getMetadataAttributeName()))))
				.allMatch(authRuleCondition -> {
					// Presence of the key is enough here; its listed values are left to the
					// operation.
					if (ruleConditionsMap.containsKey(authRuleCondition.getMetadataAttributeName())) {
						return true;
					}

					return false;
				});
	}
}
