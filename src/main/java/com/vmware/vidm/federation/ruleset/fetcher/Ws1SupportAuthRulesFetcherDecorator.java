/*
 * Wraps AuthRuleFetcher and, when a WS1 support configuration is present, appends one rule for the
 * tenant's WS1 support identity provider. getRules first reads the global WS1 support
 * configuration and returns the plain auth rules when it is absent. Otherwise the auth-rule fetch
 * and the active-IdP lookup run concurrently. The first IdP the helper accepts as WS1 support is
 * turned into a rule, and the two results are joined on the injected executor. When no such IdP
 * exists, the auth rules pass through unchanged.
 */
package com.vmware.vidm.federation.ruleset.fetcher;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcher;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.InvalidAuthTokenException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.cds.GlobalConfigProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.ruleset.model.AuthChain;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;
import com.vmware.vidm.federation.ruleset.model.RuleAdvice;
import com.vmware.vidm.federation.utils.oidc.ProvisionedOidcIdentityProviderHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Ws1SupportAuthRulesFetcherDecorator implements RuleFetcher {

    /**
     * Condition operator key used in the WS1 support rule's conditions map.
     */
    public static final String RULESET_EQUALS_CONDITION = "Equals";

    private final GlobalConfigProvider globalConfigProvider;
    private final AuthRuleFetcher authRuleFetcher;
    private final IdentityProviderService identityProviderService;
    private final ProvisionedOidcIdentityProviderHelper provisionedOidcIdentityProviderHelper;
    private final ContextPassingExecutor executor;

    @Autowired
    public Ws1SupportAuthRulesFetcherDecorator(
            GlobalConfigProvider globalConfigProvider,
            AuthRuleFetcher authRuleFetcher,
            IdentityProviderService identityProviderService,
            ProvisionedOidcIdentityProviderHelper provisionedOidcIdentityProviderHelper,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.globalConfigProvider = globalConfigProvider;
        this.authRuleFetcher = authRuleFetcher;
        this.identityProviderService = identityProviderService;
        this.provisionedOidcIdentityProviderHelper = provisionedOidcIdentityProviderHelper;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<List<RuleTO>> getRules(ResourceRequest resourceRequest)
            throws InvalidAuthTokenException, CannotFetchRulesException {

        // Every stage after the configuration read runs on the injected executor.
        return globalConfigProvider.getWs1SupportConfiguration()
                .thenComposeAsync(ws1SupportConfiguration -> {
                    // Started before the configuration check, so in the WS1 branch it runs
                    // concurrently with the IdP lookup.
                    CompletableFuture<List<RuleTO>> auhRulesFuture = authRuleFetcher.getRules(resourceRequest);

                    if (!ws1SupportConfiguration.isPresent()) {
                        return auhRulesFuture;
                    }

                    // Only the first matching IdP is used. If several IdPs qualify, the stream
                    // order of getIdentityProviders decides which one.
                    CompletableFuture<Optional<RuleTO>> ws1SupportRuleFuture = identityProviderService
                            .getActiveIdentityProviders(resourceRequest.getTenantId())
                            .thenApplyAsync(activeIdps ->
                                    activeIdps.getIdentityProviders().stream()
                                            .filter(provisionedOidcIdentityProviderHelper::isWs1SupportIdentityProvider)
                                            .findFirst()
                                            .map(Ws1SupportAuthRulesFetcherDecorator::createWs1SupportLoginRule),
                                    executor);

                    // ListUtils.union builds a new list of authRules followed by the WS1 rule. For
                    // example, two auth rules plus a WS1 IdP yield three rules with the WS1 rule
                    // last. If either future fails, the combined result fails.
                    return auhRulesFuture.thenCombineAsync(ws1SupportRuleFuture,
                            (authRules, ws1SupportRuleOptional) -> ws1SupportRuleOptional
                                    .map(ws1SupportRule -> ListUtils.union(authRules, List.of(ws1SupportRule)))
                                    .orElse(authRules),
                            executor);
                }, executor);
    }

    /**
     * Builds a rule that matches any action and resource only when the fed:authType condition
     * equals the WS1 support auth type. Its advice is to authenticate through one chain holding
     * the IdP's first auth type as a third-party type. The IdP must have at least one auth type,
     * or get(0) throws.
     */
    private static RuleTO createWs1SupportLoginRule(IdentityProvider ws1SupportIdp) {
        RuleTO ruleTO = new RuleTO();
        ruleTO.setActions(Collections.singletonList("*"));
        ruleTO.setResources(Collections.singletonList("*"));
        ruleTO.setConditions(Map.of(RULESET_EQUALS_CONDITION, Map.of("fed:authType", List.of("urn:vmware:names:ac:classes:ws1_support_auth"))));

        RuleAdvice ruleAdvice = new RuleAdvice()
                .withResolutionTtl(ServiceConstants.WS1_SUPPORT_RULE_RESOLUTION_TTL_SECONDS);
        ruleAdvice.withAction(ResolutionAction.AUTH)
                .withAuthChains(Collections.singletonList(new AuthChain(
                        Collections.singletonList(new AuthType(
                                ws1SupportIdp.getIdpAuthTypes().get(0).getAuthTypeUuid(),
                                AuthTypeOwner.THIRDPARTY)))));
        ruleTO.setAdvice(ruleAdvice);
        return ruleTO;
    }
}
