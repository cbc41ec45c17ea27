package com.vmware.vidm.common.accesscontrol.decision;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.decision.strategy.RuleDecisionStrategy;
import com.vmware.vidm.common.accesscontrol.decision.strategy.StrategyProviderFactory;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcherProvider;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides a request by fetching the rules for it, dropping excluded rules, and letting the chosen
 * strategy pick the deciding rule. An empty result means denied.
 */
@ParametersAreNonnullByDefault
public class RuleDecisionEngine {

    private static final Logger log = LoggerFactory.getLogger(RuleDecisionEngine.class);

    private ResourceInformationProviderRegistry resourceInformationProviderRegistry;
    private RuleFetcherProvider ruleFetcherProvider;
    private StrategyProviderFactory strategyProviderFactory;


    public RuleDecisionEngine(RuleFetcherProvider ruleFetcherProvider,
                              ResourceInformationProviderRegistry resourceInformationProviderRegistry) {
        // Uses a new StrategyProviderFactory when none is injected.
        this(ruleFetcherProvider, resourceInformationProviderRegistry, new StrategyProviderFactory());
    }

    public RuleDecisionEngine(RuleFetcherProvider ruleFetcherProvider,
                              ResourceInformationProviderRegistry resourceInformationProviderRegistry,
                              StrategyProviderFactory strategyProviderFactory) {
        this.ruleFetcherProvider = ruleFetcherProvider;
        this.resourceInformationProviderRegistry = resourceInformationProviderRegistry;
        this.strategyProviderFactory = strategyProviderFactory;
    }

    public CompletableFuture<Optional<Object>> isRequestAllowedAsync(final ResourceRequest resourceRequest,
                                                                     RuleDecisionStrategy ruleDecisionStrategy) {

        // A null filter keeps every fetched rule. Optional.map also turns a matched rule with null
        // advice into an empty Optional, which callers read as denied.
        return isRequestAllowedGivenExcludedRulesAsync(resourceRequest, ruleDecisionStrategy, null)
                .thenApply(ruleOpt -> ruleOpt.map(RuleTO::getAdvice));
    }

    /**
     * Async API to determine whether the given request is allowed given a set of rules and some resource information, it
     * is possible to specify a set of rules that should be excluded from final evaluation.
     * @param resourceRequest the original request to be evaluated against the rules
     * @param ruleDecisionStrategy strategy to use to make final decision when multiple rules matched
     * @param excludedRuleFilter optional filter for rules that should be excluded from final evaluation. A rule is excluded if the filter
     * returns true, including the ALLOW ones.
     * @return an Optional rule. When empty optional returned, the request is DENIED
     */
    public CompletableFuture<Optional<RuleTO>> isRequestAllowedGivenExcludedRulesAsync(final ResourceRequest resourceRequest,
                                        RuleDecisionStrategy ruleDecisionStrategy,
                                        @Nullable Predicate<RuleTO> excludedRuleFilter) {

        // Rule fetching and strategy evaluation run as one chain, so a failure in either completes
        // the returned future exceptionally. Exclusion happens before evaluation, so an excluded
        // rule can neither allow nor deny.
        return ruleFetcherProvider.getRuleFetcher(resourceRequest)
                .getRules(resourceRequest)
                .thenCompose(rules -> strategyProviderFactory.getByStrategy(ruleDecisionStrategy)
                        .evaluate(resourceRequest, resourceInformationProviderRegistry,
                                excludeFrom(rules, excludedRuleFilter)));

    }

    /**
     *
     * @param resourceRequest the original request to be evaluated against rules
     * @param timeOutInSeconds the maximum timeout for the whole evaluation
     * @return optional advice object. nothing if access denied
     * @throws TimeoutException if timed out
     */
    public Optional<Object> isRequestAllowed(ResourceRequest resourceRequest, int timeOutInSeconds) throws TimeoutException {
        return isRequestAllowed(resourceRequest, RuleDecisionStrategy.DEFAULT, timeOutInSeconds);
    }

    /**
     *
     * @param resourceRequest the original request to be evaluated against rules
     * @param ruleDecisionStrategy strategy for decision making
     * @param timeOutInSeconds the maximum timeout for the whole evaluation
     * @return optional advice object. nothing if access denied
     * @throws TimeoutException if timed out
     */
    public Optional<Object> isRequestAllowed(ResourceRequest resourceRequest, RuleDecisionStrategy ruleDecisionStrategy,
            int timeOutInSeconds) throws TimeoutException {
        // The timeout covers the whole chain, including rule fetching. A TimeoutException reaches
        // the caller unchanged.
        try {
            return isRequestAllowedAsync(resourceRequest, ruleDecisionStrategy).get(timeOutInSeconds, TimeUnit.SECONDS);
        } catch(InterruptedException | ExecutionException e) {
            // logging the original caused by
            log.debug("Failure during access control decision", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // should unwrap the exception otherwise it is masked by a
            // general completion exception
            Throwable failure = ExceptionUtils.cleanseTop(e);
            // Unchecked failures are rethrown as they are, so callers can catch specific types
            // such as NotEnoughInformationException. Checked ones are wrapped.
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            } else {
                throw new CompletionException(failure);
            }
        }
    }

    /**
     * With no filter the same list instance is returned. Otherwise a new list holds only the rules
     * the filter rejects.
     */
    private List<RuleTO> excludeFrom(List<RuleTO> rules, @Nullable Predicate<RuleTO> excludedRuleFilter) {
        if(excludedRuleFilter == null) {
            return rules;
        } else {
            return rules.stream()
                    .filter(excludedRuleFilter.negate())
                    .collect(Collectors.toList());
        }
    }

}
