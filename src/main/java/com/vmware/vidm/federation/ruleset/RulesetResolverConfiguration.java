/*
 * Spring configuration that builds the federation rule decision engine. The engine is wired with
 * the auth rule fetcher, the strategy provider factory and a provider registry. In that registry
 * the auth resource information provider is registered under "authRuleProviderId", the id
 * RulesetResolver sets on every ResourceRequest.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.common.accesscontrol.decision.RuleDecisionEngine;
import com.vmware.vidm.common.accesscontrol.information.ResourceInformationProviderRegistry;
import com.vmware.vidm.common.accesscontrol.information.exception.RuleInformationProviderAlreadyExistsException;
import com.vmware.vidm.federation.ruleset.fetcher.AuthRuleFetcherProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("rulesetResolverConfigurationFederation")
public class RulesetResolverConfiguration {

    @Bean("ruleDecisionEngineFederation")
    public RuleDecisionEngine ruleDecisionEngine(AuthRuleFetcherProvider authRuleFetcherProvider,
                                                 AuthResourceInformationProvider authResourceInformationProvider,
                                                 FederationStrategyProviderFactory federationStrategyProviderFactory)
            throws RuleInformationProviderAlreadyExistsException {
        // A fresh registry is made for this bean, so this id is registered once here. The declared
        // RuleInformationProviderAlreadyExistsException would come from registering an id that
        // already exists.
        ResourceInformationProviderRegistry resourceInformationProviderRegistry = new ResourceInformationProviderRegistry();
        // Register AuthResourceInformationProvider
        resourceInformationProviderRegistry.registerProvider("authRuleProviderId", authResourceInformationProvider);
        return new RuleDecisionEngine(
                authRuleFetcherProvider,
                resourceInformationProviderRegistry,
                federationStrategyProviderFactory);
    }

}
