/*
 * Fetches the effective auth-token rules for a resource from the access-control service. When the
 * resource has none of its own, it falls back to the default resource's rules. getRules asks for
 * the requested resource first and, only on an empty list, issues a second request for
 * ServiceConstants.DEFAULT_RESOURCE_ID on the injected executor. A request that is already for the
 * default resource is never fetched twice. Failures of either request are logged and passed to
 * OperationsUtils.
 */
package com.vmware.vidm.federation.ruleset.fetcher;

import com.vmware.vidm.accesscontrol.IAcsService;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcher;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.InvalidAuthTokenException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.utils.OperationsUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AuthRuleFetcher implements RuleFetcher {

    private static final Logger log = LoggerFactory.getLogger(AuthRuleFetcher.class);

    /**
     * Passed as the refresh flag of every rules request made here.
     */
    static final Boolean DO_NOT_REFRESH = false;
    /**
     * Service name given to the shared failure handler.
     */
    private static final String ACS_SERVICE = "acs";

    private final IAcsService rulesOperations;
    private final ContextPassingExecutor executor;

    @Autowired
    public AuthRuleFetcher(
            IAcsService rulesOperations,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.rulesOperations = rulesOperations;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<List<RuleTO>> getRules(ResourceRequest resourceRequest)
            throws InvalidAuthTokenException, CannotFetchRulesException {

        // Example: resource R with no rules yields an empty list, so a second lookup for the
        // default resource supplies the rules instead. If R has rules, they are wrapped in a
        // completed future, so both branches return futures as thenComposeAsync requires.
        return loadRulesForResource(resourceRequest.getTenantId(), resourceRequest.getResourceId())
                .thenComposeAsync(rules -> {
                    // fall back to the default resource's rules when the resource has none of its own
                    if (rules.isEmpty() && !ServiceConstants.DEFAULT_RESOURCE_ID.equals(resourceRequest.getResourceId())) {
                        log.debug("Re-fetching rules for default resource since no rules defined for resource: {}",
                                resourceRequest.getResourceId());
                        return loadRulesForResource(resourceRequest.getTenantId(), ServiceConstants.DEFAULT_RESOURCE_ID);
                    }
                    return CompletableFuture.completedFuture(rules);
                }, executor);
    }

    /**
     * Keeps only the auth-token rule from the service's effective-rules response for a
     * resource-type subject. On any failure it logs the resource ID, and the shared handler's
     * outcome for service "acs" replaces the failure.
     */
    private CompletableFuture<List<RuleTO>> loadRulesForResource(String tenantId, UUID resourceId) {
        return rulesOperations
                .getRulesForSubject(tenantId, SubjectTypeTO.resource, resourceId, DO_NOT_REFRESH, false)
                .thenApply(effectiveRulesMedia -> effectiveRulesMedia.getAuthTokenRule().getRules())
                .exceptionally(ex -> {
                    log.error("Failed to fetch rules from ACS for resource: {}", resourceId);
                    return OperationsUtils.handleUnexpectedCommunicationException(ACS_SERVICE, ex);
                });
    }
}
