/*
 * Provides the machinery that strategy evaluators share. It fetches resource information
 * asynchronously from the registry's default provider, and from a custom provider when the request
 * names one, then checks that the information is usable. It then matches each resource against the
 * rules by action, resource name and conditions. Subclasses chain these steps on CompletableFuture
 * and finish with denyAccessForFailedResults, which turns any unmatched resource into a
 * RequestAccessDeniedException. Each per-resource result also records whether some rule matched by
 * action and resource but fell short on its conditions, so a subclass can decide to fetch
 * condition values and evaluate again.
 */
package com.vmware.vidm.common.accesscontrol.decision.strategy;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.decision.exception.NotEnoughInformationException;
import com.vmware.vidm.common.accesscontrol.decision.exception.RequestAccessDeniedException;
import com.vmware.vidm.common.accesscontrol.decision.matcher.ActionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.ConditionMatcher;
import com.vmware.vidm.common.accesscontrol.decision.matcher.ResourceMatcher;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.information.exception.RuleInformationProviderIdInvalidException;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
abstract class BaseStrategyEvaluator implements StrategyEvaluator {

    /**
     * Flag values passed to providers to say whether condition attribute values should be gathered
     * along with the resource information.
     */
    static final boolean DO_NOT_INCLUDE_CONDITION_VALUES = false;
    static final boolean INCLUDE_CONDITION_VALUES = true;

    private static final Logger log = LoggerFactory.getLogger(BaseStrategyEvaluator.class);

    /**
     * Set once in the constructor. The matchers decide how request values compare with rule
     * values; this class only decides which pairs to compare.
     */
    private ResourceMatcher resourceMatcher;
    private ActionMatcher actionMatcher;
    private ConditionMatcher conditionMatcher;

    protected BaseStrategyEvaluator(ResourceMatcher resourceMatcher, ActionMatcher actionMatcher,
            ConditionMatcher conditionMatcher) {
        this.resourceMatcher = resourceMatcher;
        this.actionMatcher = actionMatcher;
        this.conditionMatcher = conditionMatcher;
    }

    /**
     * Provider results are chained: the default provider fills the initial list, and its output
     * becomes the input to the custom provider if the request names one. The final list is then
     * validated, and a validation failure completes the returned future exceptionally.
     */
    protected CompletableFuture<List<ResourceInformation>> getResourceInfoFromProvider(
            final ResourceInformationProviderRegistry resourceInformationProviderRegistry,
            ResourceRequest resourceRequest,
            List<ResourceInformation> resourceInformation,
            boolean includeConditionKeyValues) {
        return resourceInformationProviderRegistry.getDefaultProvider().getResourceInformation(
                resourceRequest, resourceInformation, includeConditionKeyValues).thenCompose(defaultResourceInfo -> {
            log.debug("Rule information {} returned by default provider for request {}", defaultResourceInfo,
                      resourceRequest);
            return getResourceInformationFromCustomProvider(resourceInformationProviderRegistry, resourceRequest,
                                                           defaultResourceInfo, includeConditionKeyValues);
        }).thenApply(resourceInfo -> validate(resourceRequest, resourceInfo));
    }

    protected CompletableFuture<List<ResourceInformation>> getResourceInformationFromCustomProvider(
            final ResourceInformationProviderRegistry resourceInformationProviderRegistry,
            final ResourceRequest protectedRequest, final List<ResourceInformation> resourceInformation,
            final boolean includeConditionValues) {

        // Without a provider id, the given list is passed through unchanged and is not validated
        // here.
        if (!hasCustomProvider(protectedRequest)) {
            return CompletableFuture.completedFuture(resourceInformation);
        }

        // Present, since hasCustomProvider returned true.
        final String providerId = protectedRequest.getResourceInfoProviderId().get();

        // The lookup happens before any future exists, so an unknown id throws
        // NotEnoughInformationException directly to the caller. In the shown callers this call
        // sits inside a thenCompose stage, which turns the throw into an exceptionally completed
        // future.
        try {
            return resourceInformationProviderRegistry.getProviderById(providerId)
                    .getResourceInformation(protectedRequest, resourceInformation, includeConditionValues)
                    .thenApply(resourceInformationUpdated -> {
                        log.debug("Rule information {} returned by provider {} for request {}, conditionValuesIncluded={}",
                                  resourceInformationUpdated, providerId, protectedRequest,
                                  includeConditionValues);
                        return resourceInformationUpdated;
                    }).thenApply(resourceInformationUpdated -> validate(protectedRequest, resourceInformationUpdated));
        } catch (RuleInformationProviderIdInvalidException e) {
            log.error("Provider not registered for providerId: " + providerId, e);
            throw NotEnoughInformationException.invalidProviderId(protectedRequest, e);
        }

    }

    boolean hasCustomProvider(ResourceRequest resourceRequest) {
        return resourceRequest.getResourceInfoProviderId().isPresent();
    }

    /**
     * Rejects an empty list, and requires each protected resource to have a non-blank name and at
     * least one non-blank action; unprotected entries are not checked. The first offending entry
     * throws and ends the scan. On success the same list is returned.
     */
    List<ResourceInformation> validate(
            final ResourceRequest resourceRequest,
            final List<ResourceInformation> resourceInformationList) {

        if (resourceInformationList.isEmpty()) {
            log.error("Empty resource information for request {}", resourceRequest);
            throw NotEnoughInformationException.emptyResourceInfo(resourceRequest);
        }

        resourceInformationList.forEach(resourceInformation -> {
            if (!resourceInformation.isResourceUnprotected()) {
                if (StringUtils.isBlank(resourceInformation.getResourceName())) {
                    log.error("Resource name missing for request {}", resourceRequest);
                    throw NotEnoughInformationException.noResourceName(resourceRequest);
                }

                // The noneMatch test is true when every action is blank, so ["", " "] is rejected
                // while ["", "read"] passes.
                if (CollectionUtils.isEmpty(resourceInformation.getActionNames()) ||
                        resourceInformation.getActionNames().stream()
                                .noneMatch(action -> !StringUtils.isBlank(action))) {
                    log.error("No action names specified for request {}", resourceRequest);
                    throw NotEnoughInformationException.emptyActionList(resourceRequest);
                }
            }
        });

        return resourceInformationList;
    }

    /**
     * Produces one result per resource information entry, in the same order as the input list.
     */
    @VisibleForTesting
    protected List<StrategyEvaluationResult> evaluateRules(final ResourceRequest resourceRequest,
            final List<ResourceInformation> resourceInformationList, final Collection<RuleTO> rules) {
        return resourceInformationList.stream()
                .map(resourceInformation -> evaluateRules(resourceRequest, resourceInformation, rules))
                .collect(Collectors.toList());
    }

    /**
     * Rules are tried in the collection's iteration order. The first rule whose action, resource
     * and conditions all match decides the result.
     */
    private StrategyEvaluationResult evaluateRules( final ResourceRequest resourceRequest,
            final ResourceInformation resourceInformation, final Collection<RuleTO> rules) {
        final List<Optional<RuleTO>> matchedRules = new ArrayList<>();
        boolean hasRulesWithMissingConditions = false;

        // Unprotected resources and self references are decided before any rule is examined.
        if (resourceInformation.isResourceUnprotected()) {
            return StrategyEvaluationResult.unprotectedResource(resourceInformation);
        }

        // An identifier of exactly "SELF" counts as matched, with an empty RuleTO rather than one
        // of the supplied rules.
        if (resourceInformation.getResourceIdentifier().isPresent()
                && resourceInformation.getResourceIdentifier().get().equals("SELF")) {
            return StrategyEvaluationResult.foundMatchedRule(resourceInformation, new RuleTO());
        }

        for (RuleTO ruleTO : rules) {
            boolean actionMatched = doesActionMatch(resourceInformation.getActionNames(), ruleTO.getActions());
            if (actionMatched) {
                boolean matchResource = doesResourceMatch(resourceInformation.getResourceName(), ruleTO.getResources());
                if (matchResource) {
                    // A rule with no conditions matches as soon as its action and resource do.
                    if (MapUtils.isEmpty(ruleTO.getConditions())) {
                        log.debug("Matched rule {} for request {}", ruleTO, resourceRequest);
                        return StrategyEvaluationResult.foundMatchedRule(resourceInformation, ruleTO);
                    }

                    // A conditional rule cannot be tested without attributes, so it is skipped and
                    // the result flags the gap. A later rule may still match.
                    if (resourceInformation.getResourceAttributes().isEmpty()) {
                        // Ignore the rules with condition and no condition keys from resource information.
                        hasRulesWithMissingConditions = true;
                        continue;
                    }

                    if (evaluateConditions(resourceInformation.getResourceAttributes(), ruleTO)) {
                        log.debug("Matched rule {} for request {}", ruleTO, resourceRequest);
                        return StrategyEvaluationResult.foundMatchedRule(resourceInformation, ruleTO);
                    } else {
                        // A failed condition check sets the same flag as missing attributes. So a
                        // result reports hasRulesWithMissingConditions whenever at least one
                        // action-and-resource match fell short on conditions.
                        hasRulesWithMissingConditions = true;
                    }
                }
            }
        }

        // Reached when no rule matched. The flag tells callers whether richer attribute data could
        // change the outcome.
        return StrategyEvaluationResult.noMatchedRule(resourceInformation, hasRulesWithMissingConditions);
    }

    /**
     * Passes the results through only when all of them are matched; otherwise it throws with the
     * identifiers of the unmatched resources. Unmatched resources that lack an identifier are left
     * out of the exception's id list but still cause the denial.
     */
    protected List<StrategyEvaluationResult> denyAccessForFailedResults(ResourceRequest resourceRequest, Collection<RuleTO> rules,
                                                      List<StrategyEvaluationResult> strategyEvaluationResults) {
        if (!getDeniedResourceInformations(strategyEvaluationResults).isEmpty()) {
            List<ResourceInformation> deniedResources = getDeniedResourceInformations(strategyEvaluationResults);
            List<String> deniedResourceIds = getDeniedResourceIds(deniedResources);
            log.info("Access DENIED to resources: {} since none of the rules: {} matched for request: {}",
                     deniedResources, rules, resourceRequest);
            throw RequestAccessDeniedException.forResources(deniedResourceIds);
        } else {
            return strategyEvaluationResults;
        }
    }

    /**
     * True when any requested action matches any non-blank rule action, passing the request value
     * first and the rule value second. For request ["read","write"] and rule ["", "write"], the
     * blank is skipped and "write" matches on the second outer pass.
     */
    private boolean doesActionMatch(List<String> actions, List<String> actionNamesFromRule) {
        if (CollectionUtils.isEmpty(actionNamesFromRule)) {
            log.warn("Action names from rule are null or empty so it won't match");
            return false;
        }

        for (String actionName : actions) {
            for (String action : actionNamesFromRule) {
                if (StringUtils.isBlank(action)) {
                    log.warn("Blank action name on rule, ignoring");
                    continue;
                }
                if (actionMatcher.matches(actionName, action)) {
                    log.debug("Action {} matched the following action from the rule {}.",
                              actionName, action);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same any-pair search as doesActionMatch, comparing the single requested name
     * against each non-blank rule resource name. A null or empty rule list never matches.
     */
    private boolean doesResourceMatch(String resourceName, List<String> resourceNamesFromRule) {
        if (CollectionUtils.isEmpty(resourceNamesFromRule)) {
            log.warn("Resource names from rule are null or empty so it won't match");
            return false;
        }

        for (String resourceNameFromRule : resourceNamesFromRule) {
            if (StringUtils.isBlank(resourceNameFromRule)) {
                log.warn("Blank resource name on rule, ignoring");
                continue;
            }
            if (resourceMatcher.matches(resourceName, resourceNameFromRule)) {
                log.debug("Resource {} matched with the one from the rule {}.", resourceName,
                          resourceNameFromRule);
                return true;
            }

        }
        return false;
    }

    /**
     * How conditions compare with attribute values is left entirely to the ConditionMatcher.
     */
    private boolean evaluateConditions(Map<String, String> conditionValues, RuleTO ruleTO) {
        return conditionMatcher.evaluate(conditionValues, ruleTO.getConditions());
    }

    private List<ResourceInformation> getDeniedResourceInformations(List<StrategyEvaluationResult> strategyEvaluationResults) {
        return strategyEvaluationResults.stream().filter(res -> !res.isMatched()).map(res -> res.getResourceInformation()).collect(Collectors.toList());
    }

    /**
     * Keeps only the resources that carry an identifier.
     */
    private List<String> getDeniedResourceIds(List<ResourceInformation> deniedResources) {
        return deniedResources.stream().filter(resourceInfo -> resourceInfo.getResourceIdentifier().isPresent()).map(resourceInfo -> resourceInfo.getResourceIdentifier().get()).collect(Collectors.toList());
    }
}
