package com.vmware.vidm.common.accesscontrol.decision.strategy;

import com.google.common.collect.Maps;
import com.vmware.vidm.common.accesscontrol.decision.matcher.DefaultActionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.DefaultConditionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.DefaultResourceMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.StrictConditionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.strategy.exception.StrategyProviderException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Factory class to provide appropriate strategy decision provider instance
 */

@ParametersAreNonnullByDefault
public class StrategyProviderFactory {

    /**
     * After the constructor runs, this map is replaced rather than mutated. Each registration
     * swaps in a new unmodifiable copy.
     */
    protected Map<RuleDecisionStrategy, StrategyEvaluator> strategyRegistry = Maps.newHashMap();

    /**
     * The two in-order strategies share an evaluator class and differ only in their condition
     * matcher: default versus strict.
     */
    public StrategyProviderFactory() {
        registerStrategyProvider(RuleDecisionStrategy.DEFAULT,
                new DefaultStrategyEvaluator(new DefaultResourceMatcher(),
                        new DefaultActionMatcher(),
                        new DefaultConditionMatcher()));
        registerStrategyProvider(RuleDecisionStrategy.INORDER_WITH_NON_STRICT_MATCH,
                new InOrderStrategyEvaluator(new DefaultResourceMatcher(),
                        new DefaultActionMatcher(),
                        new DefaultConditionMatcher()));
        registerStrategyProvider(RuleDecisionStrategy.INORDER_WITH_STRICT_MATCH,
                new InOrderStrategyEvaluator(new DefaultResourceMatcher(),
                        new DefaultActionMatcher(),
                        new StrictConditionMatcher()));
    }

    /**
     * Register strategy provider to the registry.
     * It will throw StrategyProviderException if a different strategy provider is already registered for the strategy,
     * else will register the new instance.
     *
     * @param ruleDecisionStrategy  {@link RuleDecisionStrategy}
     * @param strategyEvaluator     {@link StrategyEvaluator}
     * @throws StrategyProviderException
     */
    protected synchronized void registerStrategyProvider(RuleDecisionStrategy ruleDecisionStrategy, StrategyEvaluator strategyEvaluator)
            throws StrategyProviderException {
        // Registering an evaluator equal to the current one just replaces it. A different
        // evaluator for the same strategy throws, so the first registration stands.
        if (strategyRegistry.containsKey(ruleDecisionStrategy) && !strategyRegistry.get(ruleDecisionStrategy).equals(strategyEvaluator)) {
            throw StrategyProviderException.alreadyExists(ruleDecisionStrategy.toString());
        } else {
            // Copy-on-write: a map already handed to a reader is never changed underneath it.
            Map<RuleDecisionStrategy, StrategyEvaluator> strategyRegistryCopy = new HashMap<>(strategyRegistry);
            strategyRegistryCopy.put(ruleDecisionStrategy, strategyEvaluator);
            strategyRegistry = Collections.unmodifiableMap(strategyRegistryCopy);
        }
    }

    /**
     * Get strategy provider instance by {@link RuleDecisionStrategy} key,
     * if it doesn't exist StrategyProviderException will be thrown,
     *
     * @param ruleDecisionStrategy {@link RuleDecisionStrategy}
     * @return {@link StrategyEvaluator}
     * @throws StrategyProviderException
     */
    public StrategyEvaluator getByStrategy(RuleDecisionStrategy ruleDecisionStrategy)
            throws StrategyProviderException {

        // An unregistered strategy throws rather than returning null.
        if (strategyRegistry.containsKey(ruleDecisionStrategy)) {
            return strategyRegistry.get(ruleDecisionStrategy);
        } else {
            throw StrategyProviderException.notFound(ruleDecisionStrategy);
        }
    }
}
