package com.vmware.vidm.common.accesscontrol.decision.strategy;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Interface that is responsible for weighing input rules to make auth decisions
 */
public interface StrategyEvaluator {
    /**
     * Evaluates the input resource information against the input rules to match the input resource request with the rule
     *
     * @param resourceRequest                     the input protected resource request
     * @param resourceMatchingInformationProvider the registry of providers for resource matching information
     * @param resourceRulesList                   list of resource rules to consider during evaluation
     * @return the matched resource rule for the input resource request, if any
     */
    CompletableFuture<Optional<RuleTO>> evaluate(final ResourceRequest resourceRequest,
                                                 final ResourceInformationProviderRegistry resourceMatchingInformationProvider,
                                                 final Collection<RuleTO> resourceRulesList);
}
