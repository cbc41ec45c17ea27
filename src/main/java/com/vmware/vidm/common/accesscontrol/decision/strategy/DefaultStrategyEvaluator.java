/*
 * Runs the two-pass evaluation as one CompletableFuture chain built from the base class steps. A
 * rule granting "*" on both resources and actions, with no conditions, short-circuits everything.
 * The second pass asks only the custom provider for condition values. A successful chain always
 * yields an empty Optional; denial and missing information surface as exceptional completion.
 */
package com.vmware.vidm.common.accesscontrol.decision.strategy;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.decision.matcher.ActionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.ConditionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.ResourceMatcher;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Evaluator where a resource is authorized as soon as any rule matches it.
 * Phase 1: Get resource information without condition values and evaluate the rules; rules
 * without conditions can match here. Phase 2: If some resources are not matched, rules with
 * conditions were involved and a custom provider exists, get condition values from that provider
 * and evaluate the rules again. Access is denied for any resource that still has no matching rule.
 */
public class DefaultStrategyEvaluator extends BaseStrategyEvaluator {

    /**
     * Matched literally by List.contains in hasRuleWithFullAccess, not through the resource or
     * action matcher.
     */
    private static final String WILDCARD = "*";

    private static final Logger log = LoggerFactory.getLogger(DefaultStrategyEvaluator.class);

    public DefaultStrategyEvaluator(ResourceMatcher resourceMatcher, ActionMatcher actionMatcher,
            ConditionMatcher conditionMatcher) {
        super(resourceMatcher, actionMatcher, conditionMatcher);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Optional<RuleTO>> evaluate(
            ResourceRequest resourceRequest, final ResourceInformationProviderRegistry resourceInformationProviderRegistry,
            Collection<RuleTO> rules) {
        // No resource information is fetched in this case, so the providers are never called.
        if (hasRuleWithFullAccess(rules)) {
            log.debug("Rules indicate full access. Skipping further checks");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Order matters here. The first pass must finish before the second pass can inspect its
        // results, and denial is checked only on the final results.
        return getResourceInfoForFirstPass(resourceInformationProviderRegistry, resourceRequest)
                .thenApply(resourceInformationList -> evaluateRules(resourceRequest, resourceInformationList, rules))
                .thenCompose(evalResults -> evaluateRulesWithSecondPass(resourceInformationProviderRegistry, resourceRequest, rules, evalResults))
                .thenApply(evalResults -> denyAccessForFailedResults(resourceRequest, rules, evalResults))
                .thenApply(evalResults -> Optional.empty());

    }

    private CompletableFuture<List<StrategyEvaluationResult>> evaluateRulesWithSecondPass(
            ResourceInformationProviderRegistry resourceInformationProviderRegistry,
            ResourceRequest resourceRequest, Collection<RuleTO> rules,
            List<StrategyEvaluationResult> strategyEvaluationResults) {
        // When the second pass runs, the custom provider receives the resource information of
        // every first-pass result, matched or not. The returned list replaces the first-pass
        // results entirely, so all resources are evaluated again with condition values.
        if (skipSecondPass(resourceRequest, strategyEvaluationResults)) {
            log.debug("Skipping second pass as it is not required.");
            return CompletableFuture.completedFuture(strategyEvaluationResults);
        }

        if (log.isDebugEnabled()) {
            log.debug("Evaluating rules by getting condition values from provider. Resources requiring conditions {}",
                    getDeniedResults(strategyEvaluationResults));
        }

        return getResourceInformationFromCustomProvider(
                resourceInformationProviderRegistry,
                resourceRequest, getResourceInformation(strategyEvaluationResults), true)
                .thenApply(resourceInformationList -> evaluateRules(resourceRequest, resourceInformationList, rules));
    }

    /**
     * Any one of three facts skips the pass: every resource already matched, no result had a rule
     * fall short on conditions, or the request names no custom provider. In the last case,
     * unmatched resources go straight to denial.
     */
    private boolean skipSecondPass(ResourceRequest resourceRequest, List<StrategyEvaluationResult> strategyEvaluationResults) {
        return strategyEvaluationResults.stream().allMatch(StrategyEvaluationResult::isMatched)
                || !hasRulesWithMissingData(strategyEvaluationResults)
                || !hasCustomProvider(resourceRequest);
    }

    private List<ResourceInformation> getResourceInformation(List<StrategyEvaluationResult> strategyEvaluationResults) {
        return strategyEvaluationResults.stream()
                .map(strategyEvaluationResult -> strategyEvaluationResult.getResourceInformation())
                .collect(Collectors.toList());
    }

    private CompletableFuture<List<ResourceInformation>> getResourceInfoForFirstPass(
            final ResourceInformationProviderRegistry resourceInformationProviderRegistry,
            ResourceRequest resourceRequest) {
        // Starts from an empty list that the default provider fills.
        final List<ResourceInformation> resourceInformation = new ArrayList<>();

        return getResourceInfoFromProvider(resourceInformationProviderRegistry,
                                           resourceRequest, resourceInformation, DO_NOT_INCLUDE_CONDITION_VALUES);
    }

    /**
     * True for a rule such as resources ["*"], actions ["read","*"] with no conditions. A rule
     * with "*" only in its resources, or with any condition, does not qualify.
     */
    private boolean hasRuleWithFullAccess(Collection<RuleTO> rules) {
        return rules.stream().anyMatch(ruleTO -> !CollectionUtils.isEmpty(ruleTO.getResources()) &&
                ruleTO.getResources().contains(WILDCARD) && !CollectionUtils.isEmpty(ruleTO.getActions()) &&
                ruleTO.getActions().contains(WILDCARD) && MapUtils.isEmpty(ruleTO.getConditions()));
    }

    private List<StrategyEvaluationResult> getDeniedResults(List<StrategyEvaluationResult> strategyEvaluationResults) {
        return strategyEvaluationResults.stream()
                .filter(res -> !res.isMatched())
                .collect(Collectors.toList());
    }

    private boolean hasRulesWithMissingData(List<StrategyEvaluationResult> strategyEvaluationResults) {
        return strategyEvaluationResults.stream().anyMatch(StrategyEvaluationResult::hasRulesWithMissingConditions);
    }

}
