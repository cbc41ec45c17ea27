/*
 * Supplies a fixed rule for local-admin logins, which AuthRuleFetcherProvider selects when the
 * IS_LOCAL_ADMIN_LOGIN header is true. The single rule is built once at class load and returned on
 * every call without contacting any service. It matches any action and resource with no conditions
 * and requires local password authentication.
 */
package com.vmware.vidm.federation.ruleset.fetcher;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcher;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.ruleset.model.AuthChain;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;
import com.vmware.vidm.federation.ruleset.model.RuleAdvice;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LocalAdminAuthRulesFetcher implements RuleFetcher {

    public static final String IS_LOCAL_ADMIN_LOGIN = "IS_LOCAL_ADMIN_LOGIN";

    /**
     * Built once and returned to every caller. The list cannot be resized, but each caller
     * receives the same RuleTO object, so callers must not modify it.
     */
    private static final List<RuleTO> LOCAL_ADMIN_LOGIN_RULES = createLocalAdminLoginRules();

    private final ContextPassingExecutor executor;

    @Autowired
    public LocalAdminAuthRulesFetcher(@Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.executor = executor;
    }

    @Override
    public CompletableFuture<List<RuleTO>> getRules(ResourceRequest resourceRequest) {
        // The executor only produces the future, since no computation is needed.
        return CompletableFuture.supplyAsync(() -> LOCAL_ADMIN_LOGIN_RULES, executor);
    }

    /**
     * Reads the first header value. A missing header or an empty list gives false, and
     * Boolean.valueOf returns true only for case-insensitive "true".
     */
    static boolean isLocalAdminLogin(ResourceRequest resourceRequest) {
        return Optional.ofNullable(resourceRequest.getHeaders().get(IS_LOCAL_ADMIN_LOGIN))
                .filter(CollectionUtils::isNotEmpty)
                .map(values -> Boolean.valueOf(values.get(0)))
                .orElse(false);
    }

    private static List<RuleTO> createLocalAdminLoginRules() {
        RuleTO ruleTO = new RuleTO();
        ruleTO.setActions(Collections.singletonList("*"));
        ruleTO.setResources(Collections.singletonList("*"));
        ruleTO.setConditions(Collections.emptyMap());
        // The advice is AUTH with one chain holding only the local password auth type, using the
        // local-admin resolution TTL.
        ruleTO.setAdvice(new RuleAdvice()
                .withAction(ResolutionAction.AUTH)
                .withResolutionTtl(ServiceConstants.LOCAL_ADMIN_RULE_RESOLUTION_TTL_SECONDS)
                .withAuthChains(Collections.singletonList(new AuthChain(
                        Collections.singletonList(ServiceConstants.LOCAL_PASSWORD_AUTH_TYPE)
                ))));
        return Collections.singletonList(ruleTO);
    }
}
