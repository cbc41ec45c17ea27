/*
 * Evaluates a request that describes exactly one resource. One provider round fetches resource
 * information together with condition values, and the single entry is checked. The rules are then
 * tried in iteration order and the first matching rule is returned. An unmatched resource makes
 * the future complete exceptionally through the base class denial.
 */
package com.vmware.vidm.common.accesscontrol.decision.strategy;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.decision.exception.NotEnoughInformationException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StrategyEvaluator} based on the in order evaluation of access rules.
 */
public class InOrderStrategyEvaluator extends BaseStrategyEvaluator {

    private static final Logger log = LoggerFactory.getLogger(InOrderStrategyEvaluator.class);

    public InOrderStrategyEvaluator(ResourceMatcher resourceMatcher, ActionMatcher actionMatcher,
            ConditionMatcher conditionMatcher) {
        super(resourceMatcher, actionMatcher, conditionMatcher);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Optional<RuleTO>> evaluate(ResourceRequest resourceRequest,
                                            final ResourceInformationProviderRegistry resourceInformationProviderRegistry,
                                            Collection<RuleTO> rules) {

            // Condition values are requested up front because this strategy has no second pass.
            return getResourceInfoFromProvider(resourceInformationProviderRegistry, resourceRequest,
                    new ArrayList<>(), INCLUDE_CONDITION_VALUES)
                    .thenApply(resourceInformationList -> validateResourceInformation(resourceRequest, resourceInformationList))
                    .thenApply(resourceInformationList -> evaluateRules(resourceRequest, resourceInformationList, rules))
                    .thenApply(strategyEvaluationResults -> denyAccessForFailedResults(resourceRequest, rules, strategyEvaluationResults))
                    .thenApply(this::getRuleFromResult);

    }

    private List<ResourceInformation> validateResourceInformation(
            ResourceRequest resourceRequest,
            List<ResourceInformation> resourceInformationList) {
        // Validation in getResourceInfoFromProvider already rejects an empty list, so in practice
        // this rejects more than one entry. It uses the same exception type as other cases of
        // insufficient information.
        if (resourceInformationList.isEmpty() || resourceInformationList.size() > 1) {
            log.error("Multiple resources are not supported by In Order strategy.");
            throw NotEnoughInformationException.cannotDetermineFromResourceInformation(resourceRequest);
        } else {
            return resourceInformationList;
        }
    }

    /**
     * Returns the rule that decided the first result; for a "SELF" resource this is the empty
     * RuleTO. An unmatched result yields an empty Optional.
     */
    private Optional<RuleTO> getRuleFromResult(List<StrategyEvaluationResult> strategyEvaluationResults) {
        if (!strategyEvaluationResults.isEmpty()) {
            final Optional<StrategyEvaluationResult> evaluationResult = strategyEvaluationResults.stream().findFirst();
            if (evaluationResult.isPresent() && evaluationResult.get().isMatched()) {
                return evaluationResult.get().getMatchedRule();
            }
        }
        return Optional.empty();
    }
}
