/*
 * Serves the rules of one app-access rule set by looking up the request's resource ID in a
 * per-tenant cache of all rule sets tagged for app access. The cache is keyed by tenant ID and
 * uses loadRuleSet as its loader. loadRuleSet fetches every such rule set of the tenant in one
 * call and indexes them by ID. getRules then picks the requested set from that map, failing with a
 * distinct exception when the tenant has no map or the map lacks the ID.
 */
package com.vmware.vidm.federation.ruleset.fetcher;

import com.vmware.vidm.accesscontrol.IAcsService;
import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcher;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.InvalidAuthTokenException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OperationsUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AppCatalogRuleFetcher implements RuleFetcher {
    /**
     * Request header name. AuthRuleFetcherProvider routes a request to this fetcher when the
     * header's first value parses as true.
     */
    public static final String IS_APP_CATALOG_POLICY = "IS_APP_CATALOG_POLICY";
    private static final Logger log = LoggerFactory.getLogger(AppCatalogRuleFetcher.class);

    /**
     * Tag sent to the service so that only app-access rule sets are loaded into the cache.
     */
    private static final String ACCESS_POLICY_TAG = "APP_ACCESS";

    /**
     * Cap on cached tenant entries, handed to the cache service.
     */
    private static final int MAX_ITEMS_IN_CACHE = 600;

    /**
     * Duration handed to the cache service together with the loader.
     */
    private static final Duration RULESET_CACHE_DURATION = Duration.ofMinutes(5L);
    /**
     * Per-tenant map from rule-set ID to rule set. Lookups yield an Optional, which is empty when
     * the cache holds nothing for the tenant.
     */
    private final LoadingCacheService<Map<UUID, RuleSetMedia>> ruleSetCache;

    private final IAcsService ruleSetService;
    private final MetricsPublisherUtil metricsPublisherUtil;


    public AppCatalogRuleFetcher(final IAcsService ruleSetService,
                                 final MetricsPublisherUtil metricsPublisherUtil,
                                 @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor
                                         executor) {
        this.ruleSetService = ruleSetService;
        this.metricsPublisherUtil = metricsPublisherUtil;
        // The cache service receives loadRuleSet as its loader for each tenant key, along with the
        // executor.
        this.ruleSetCache = new LoadingCacheService<>(this::loadRuleSet, RULESET_CACHE_DURATION, MAX_ITEMS_IN_CACHE,
                executor);

    }

    /**
     * Reads the tenant's map asynchronously and resolves the rule set named by the resource ID.
     * Exceptions from the private overload complete the returned future exceptionally rather than
     * being thrown here.
     */
    @Override
    public CompletableFuture<List<RuleTO>> getRules(ResourceRequest resourceRequest)
            throws InvalidAuthTokenException, CannotFetchRulesException {
        final UUID ruleSetId = resourceRequest.getResourceId();
        log.info("Returning rules for RuleSet ID: {}", ruleSetId);
        return ruleSetCache.get(resourceRequest.getTenantId())
                .thenApply(rulesOpt -> this.getRules(rulesOpt, ruleSetId));
    }

    /**
     * Throws AppCatalogRuleFetcherException when the tenant has no map. Throws
     * AppCatalogInconsistentRulesetException, after publishing a metric, when the map lacks the
     * ID. For example, a map holding IDs A and B that is asked for C takes the second path.
     */
    private List<RuleTO> getRules(Optional<Map<UUID, RuleSetMedia>> rulesOpt, UUID ruleSetId) {
        if (!rulesOpt.isPresent()) {
            log.error("RuleSet cache does not have an entry for this tenant");
            throw new AppCatalogRuleFetcherException();
        }
        Map<UUID, RuleSetMedia> uuidRuleSetMediaMap = rulesOpt.get();
        if (!uuidRuleSetMediaMap.containsKey(ruleSetId)) {
            log.warn("App RuleSet Cache does not have the correct entries for RuleSet ID: {}",
                    ruleSetId);
            metricsPublisherUtil.publishAppCatalogInconsistentRuleSetExceptionMetric();
            throw new AppCatalogInconsistentRulesetException();
        }

        // Returns the rule list exactly as the matched rule set holds it.
        return uuidRuleSetMediaMap.get(ruleSetId).getRules();
    }

    /**
     * Fetches all app-access rule sets of the tenant in one call and keys them by ID.
     * Collectors.toMap throws IllegalStateException on a duplicate ID. Because that is thrown
     * inside thenApply, exceptionally catches it too, and the shared handler receives it just as
     * it receives communication failures.
     */
    private CompletableFuture<Map<UUID, RuleSetMedia>> loadRuleSet(final String tenantId) {
        log.debug("Loading ALL RuleSets from ACS for tenant {}", tenantId);
        return ruleSetService.getAllRuleSetsInternal(tenantId, ACCESS_POLICY_TAG, false)
                .thenApply(ruleSetListMedia -> ruleSetListMedia.getItems().stream()
                        .collect(Collectors.toMap(
                                RuleSetMedia::getId,
                                Function.identity()
                        )))
                .exceptionally(e -> OperationsUtils.handleUnexpectedCommunicationException("acs", e));
    }
}
