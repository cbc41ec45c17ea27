/*
 * Resolves access-control rules for one resource. Rules come from a shared rules cache when an
 * entry is present and unexpired; otherwise they are fetched through the access control service
 * gateway and cached. getRules validates the request synchronously. resolveRulesForResource then
 * reads the cache on the executor, and only on a miss or expiry calls
 * getAndCacheRulesForResourceFromACS, which uses getResourceRulesFromAccessControlService for the
 * remote call. The cache and executor are passed to the base class and may be the same instances
 * other fetchers from the same provider use.
 */
package com.vmware.vidm.common.accesscontrol.retrieval;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.AuthTokenRuleTO;
import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.cache.RulesCache;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.InvalidAuthTokenException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.ServiceNotAvailableException;
import com.vmware.vidm.common.auth.token.AuthToken;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches ACS rules for resource
 */
@ParametersAreNonnullByDefault
public class ResourceRuleFetcher extends BaseRuleFetcher {

  private static final Logger log = LoggerFactory.getLogger(ResourceRuleFetcher.class);
  private final AccessControlServiceGateway accessControlServiceGateway;
  /**
   * Seconds each freshly fetched entry may live in the cache, separate from the rule expiry
   * carried inside the entry itself.
   */
  private final long resourceCacheTTLInSeconds;

  /**
   * Joins tenant and resource id, e.g. tenant "t1" and a resource UUID give "t1_resource_<uuid>",
   * so the same resource in two tenants never shares an entry.
   */
  private static final String RESOURCE_CACHE_KEY = "%s_resource_%s";

  public ResourceRuleFetcher(AccessControlServiceGateway accessControlServiceGateway, RulesCache rulesCache,
    long resourceCacheTTLInSeconds, Executor executor) {
    super(rulesCache, executor);
    this.accessControlServiceGateway = accessControlServiceGateway;
    this.resourceCacheTTLInSeconds = resourceCacheTTLInSeconds;
  }

  @Override
  public CompletableFuture<List<RuleTO>> getRules(ResourceRequest resourceRequest) throws
    InvalidAuthTokenException, CannotFetchRulesException {

    // validate runs before any future exists, so a missing service token or resource id throws
    // straight out of getRules instead of completing the returned future exceptionally.
    return CompletableFuture.completedFuture(validate(resourceRequest))
      .thenCompose(this::resolveRulesForResource);
  }

  private ResourceRequest validate(ResourceRequest resourceRequest) {
    // The service token is an Optional, and both a null Optional and an empty one are rejected;
    // this is the service token, not the auth token the provider looks at when choosing a fetcher.
    if (resourceRequest.getServiceToken() == null || !resourceRequest.getServiceToken().isPresent()) {
      throw InvalidAuthTokenException.invalidServiceToken();
    }
    if (resourceRequest.getResourceId() == null) {
      log.error("Resource UUID is empty.");
      throw CannotFetchRulesException.invalidResourceRequest();
    }
    return resourceRequest;
  }

  private CompletableFuture<List<RuleTO>> resolveRulesForResource(ResourceRequest resourceRequest) {
    String cacheKey = buildResourceCacheKey(resourceRequest.getTenantId(),
      resourceRequest.getResourceId());
    log.debug("Fetching rules for Resource: {}", cacheKey);

    return rulesCache.get(cacheKey)
      .thenComposeAsync(
        // Use cached rules if still valid, otherwise fetch from ACS and cache them.
        rulesInCache -> {
          // A miss and an entry whose own rule expiry has passed take the same path; any stale
          // rules are kept so they can be handed to the failure handler if the service call fails.
          if (!rulesInCache.isPresent() || didRulesExpire(rulesInCache.get().getRulesExpiry())) {
            Optional<List<RuleTO>> expiredCachedRules = (rulesInCache).map(EffectiveRules::getRules);
            return getAndCacheRulesForResourceFromACS(resourceRequest.getTenantId(),
              resourceRequest.getServiceToken().get(), resourceRequest.getResourceId())
              .exceptionally(ex -> returnCachedRulesIfServiceUnavailable(expiredCachedRules, ex, cacheKey));
          }
          return CompletableFuture.completedFuture(rulesInCache.get().getRules());
        }
        , executor);
  }

  @VisibleForTesting
  protected String buildResourceCacheKey(final String tenantId, UUID resourceId) {
    return String.format(RESOURCE_CACHE_KEY, tenantId, resourceId.toString());
  }

  private CompletableFuture<List<RuleTO>> getAndCacheRulesForResourceFromACS(final String tenantId,
    AuthToken serviceAuthToken, final UUID resourceId) {
    String cacheKey = buildResourceCacheKey(tenantId, resourceId);
    return getResourceRulesFromAccessControlService(tenantId, serviceAuthToken, resourceId)
      .thenComposeAsync(authTokenRuleTO -> {
        // The entry keeps the expiry reported by the service for later didRulesExpire checks,
        // while resourceCacheTTLInSeconds bounds how long the cache holds the entry at all.
        EffectiveRules rules = new EffectiveRules().expiresAt(authTokenRuleTO.getExpiry())
          .withRules(authTokenRuleTO.getRules());
        return rulesCache.put(cacheKey, rules, resourceCacheTTLInSeconds)
          .thenApplyAsync(ignored -> authTokenRuleTO.getRules(), executor);
      }, executor);

  }

  private CompletableFuture<AuthTokenRuleTO> getResourceRulesFromAccessControlService(String tenantId,
    AuthToken authToken, UUID resourceId) throws ServiceNotAvailableException {
    log.debug("Fetch rules from ACS for resource: {} .", resourceId);
    return accessControlServiceGateway.getRulesForResource(tenantId, authToken, resourceId)
      .thenApplyAsync(EffectiveRulesMedia::getAuthTokenRule, executor)
      .exceptionally(e -> convertServiceUnavailableException(e));
  }
}
