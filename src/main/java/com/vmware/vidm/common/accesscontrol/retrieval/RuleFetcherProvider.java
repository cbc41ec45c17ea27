/*
 * Builds rule fetchers from an HTTP client provider plus optional client settings, cache and
 * executor, then hands back the right fetcher for each request. Each constructor creates one
 * gateway, one cache and one executor, and gives those same instances to every fetcher it builds.
 * Only the constructor taking an explicit service URL and resource TTL also registers a resource
 * fetcher. getRuleFetcher then chooses between the registered fetchers based on what the request
 * carries.
 */
package com.vmware.vidm.common.accesscontrol.retrieval;

import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.cache.LocalRulesCache;
import com.vmware.vidm.common.accesscontrol.retrieval.cache.RulesCache;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClientProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class RuleFetcherProvider {

  private static final Logger log = LoggerFactory.getLogger(RuleFetcherProvider.class);
  /**
   * Replaced in every constructor by an unmodifiable map from addRuleFetchers; IDENTITY is always
   * present, RESOURCE only after the URL-and-TTL constructor.
   */
  private Map<RuleFetcherType, RuleFetcher> ruleFetchers = new HashMap<>();

  public RuleFetcherProvider(HttpClientProvider httpClientProvider) {
    // Delegates with every option empty, so this provider gets a new LocalRulesCache, a new
    // executor and default gateway settings.
    this(httpClientProvider, Optional.empty(), Optional.empty(), Optional.empty());
  }

  public RuleFetcherProvider(HttpClientProvider httpClientProvider, Optional<ClientConfig> clientConfigOptional,
                             Optional<RulesCache> rulesCacheOptional, Optional<ContextPassingExecutor> executorOptional) {
    ContextPassingExecutor executor = createOrGetExecutor(executorOptional);
    AccessControlServiceGateway accessControlServiceGateway = new AccessControlServiceGateway(httpClientProvider,
        clientConfigOptional);
    RulesCache rulesCache = rulesCacheOptional.orElse(new LocalRulesCache());
    RuleFetcher identityRuleFetcher = new IdentityRuleFetcher(accessControlServiceGateway, rulesCache, executor);
    addRuleFetchers(identityRuleFetcher, Optional.empty());
  }

  public RuleFetcherProvider(HttpClientProvider httpClientProvider, Optional<ClientConfig> clientConfigOptional,
                             Optional<RulesCache> rulesCacheOptional, Optional<ContextPassingExecutor> executorOptional, Optional<String> overrideUrl) {
    ContextPassingExecutor executor = createOrGetExecutor(executorOptional);
    AccessControlServiceGateway accessControlServiceGateway = new AccessControlServiceGateway(httpClientProvider,
        clientConfigOptional);
    RulesCache rulesCache = rulesCacheOptional.orElse(new LocalRulesCache());
    // Differs from the previous constructor only in passing the override URL to the identity
    // fetcher; the gateway itself is built the same way.
    RuleFetcher identityRuleFetcher = new IdentityRuleFetcher(accessControlServiceGateway, rulesCache, overrideUrl,
        executor);
    addRuleFetchers(identityRuleFetcher, Optional.empty());
  }

  public RuleFetcherProvider(HttpClientProvider httpClientProvider, Optional<ClientConfig> clientConfigOptional,
                             Optional<RulesCache> rulesCacheOptional, String accessControlServiceUrl, long resourceCacheTTLInSeconds,
                             Optional<ContextPassingExecutor> executorOptional) {
    ContextPassingExecutor executor = createOrGetExecutor(executorOptional);
    // The gateway is pointed at the given service URL, and both fetchers share it and the cache,
    // so identity and resource entries land in the same cache.
    AccessControlServiceGateway accessControlServiceGateway = new AccessControlServiceGateway(httpClientProvider,
        clientConfigOptional, accessControlServiceUrl);
    RulesCache rulesCache = rulesCacheOptional.orElse(new LocalRulesCache());
    RuleFetcher resourceRuleFetcher = new ResourceRuleFetcher(accessControlServiceGateway, rulesCache,
        resourceCacheTTLInSeconds, executor);
    RuleFetcher identityRuleFetcher = new IdentityRuleFetcher(accessControlServiceGateway, rulesCache, executor);
    addRuleFetchers(identityRuleFetcher, Optional.of(resourceRuleFetcher));
  }

  private ContextPassingExecutor createOrGetExecutor(Optional<ContextPassingExecutor> executorOptional) {
    // The default pool has one worker per available processor and the default thread factory.
    // Uncaught errors are logged by uncaughtException, and async mode is set true so queued tasks
    // run first-in first-out. Each provider built without an executor gets its own pool, wrapped
    // in ContextPassingExecutor.
    return executorOptional.orElse(new ContextPassingExecutor(
            new ForkJoinPool(Runtime.getRuntime().availableProcessors(),
                    ForkJoinPool.defaultForkJoinWorkerThreadFactory, this::uncaughtException, true)));
  }

  private void uncaughtException(Thread t, Throwable e) {
    log.error("ALERT!! Thread" + t.getName() + "threw an uncaught exception", e);
  }

  private void addRuleFetchers(RuleFetcher identityRuleFetcher, Optional<RuleFetcher> resourceRuleFetcher) {
    Map<RuleFetcherType, RuleFetcher> localRuleFetchers = new HashMap<>();
    localRuleFetchers.put(RuleFetcherType.IDENTITY, identityRuleFetcher);
    resourceRuleFetcher.ifPresent(ruleFetcher -> localRuleFetchers.put(RuleFetcherType.RESOURCE, ruleFetcher));
    // A fresh map is filled and only then wrapped, so the field never exposes a map that can be
    // changed through it.
    this.ruleFetchers = UnmodifiableMap.decorate(localRuleFetchers);
  }

  public RuleFetcher getRuleFetcher(ResourceRequest resourceRequest) {
    // Only a request carrying neither a resource id nor an auth token is rejected up front.
    if (resourceRequest.getResourceId() == null && resourceRequest.getAuthToken() == null) {
      log.error("Could not determine the rule fetcher to use");
      throw CannotFetchRulesException.underterminedRulesToFetch();
    }
    // A resource id takes priority: a request with both a resource id and an auth token goes to
    // the resource fetcher when one is registered. On an identity-only provider the same request
    // falls through to the identity fetcher because it has a token.
    if (resourceRequest.getResourceId() != null && ruleFetchers.containsKey(RuleFetcherType.RESOURCE)) {
      return ruleFetchers.get(RuleFetcherType.RESOURCE);
    }
    if (resourceRequest.getAuthToken() != null && ruleFetchers.containsKey(RuleFetcherType.IDENTITY)) {
      return ruleFetchers.get(RuleFetcherType.IDENTITY);
    }
    // Reached only for a request with a resource id but no auth token on a provider that has no
    // resource fetcher.
    log.error("No rule fetcher configured.");
    throw CannotFetchRulesException.ruleFetcherNotConfigured();
  }

  public enum RuleFetcherType {
    IDENTITY("Identity"),
    RESOURCE("Resource");
    private String name;

    RuleFetcherType(String name) {
      this.name = name;
    }
  }
}
