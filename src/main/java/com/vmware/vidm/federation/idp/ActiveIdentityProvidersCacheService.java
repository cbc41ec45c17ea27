/*
 * Wraps a per-tenant cache of ActiveIdentityProviders, using the tenant id as both key arguments
 * of every cache call. Errors from the cache futures are logged and absorbed instead of passed on.
 * A failed read looks like a miss, a failed save returns the given value, and invalidation is
 * retried before it gives up. Callers can therefore treat the cache as best effort and fall back
 * to the source data.
 */
package com.vmware.vidm.federation.idp;

import com.vmware.vidm.cache.CacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ActiveIdentityProvidersCacheService {

    private static final Logger log = LoggerFactory.getLogger(ActiveIdentityProvidersCacheService.class);
    private static final int MAX_RETRIES = 3;
    /**
     * Passed as the expiry of every save; the default is 28800 seconds, eight hours.
     */
    private final long activeIdpCacheTtlInSeconds;
    /**
     * Base delay for invalidation retries; the wait grows linearly with the attempt number.
     */
    private long retryIntervalMillisForCacheInvalidation;
    private final CacheService<ActiveIdentityProviders> cacheService;
    private ContextPassingExecutor executor;

    @Autowired
    public ActiveIdentityProvidersCacheService(
            @Value("${federation.idp.active.cache.ttl.seconds:28800}")
            final long activeIdpCacheTtlInSeconds,
            @Value("${federation.idp.active.cache.invalidate.retry.interval.millis:500}")
            final long retryIntervalMillisForCacheInvalidation,
            @Qualifier("ACTIVE_IDP_CACHE_SERVICE_BEAN")
            CacheService<ActiveIdentityProviders> cacheService,
            @Qualifier("businessOperationsExecutorFederation")
            ContextPassingExecutor executor) {
        this.cacheService = cacheService;
        this.activeIdpCacheTtlInSeconds = activeIdpCacheTtlInSeconds;
        this.retryIntervalMillisForCacheInvalidation = retryIntervalMillisForCacheInvalidation;
        this.executor = executor;
    }

    public CompletableFuture<Optional<ActiveIdentityProviders>> getActiveIdentityProvidersFromCache(
            final String tenantId
    ) {
        // A lookup failure and a cache miss both complete with an empty Optional, so callers
        // cannot tell them apart.
        return cacheService.get(tenantId, tenantId)
            .exceptionally(e -> {
                log.warn("Unable to get active idps from cache", e);
                return Optional.empty();
            });
    }

    protected CompletableFuture<Void> invalidateActiveIdentityProvidersCacheForATenant(
            final String tenantId
    ) {
        // Up to MAX_RETRIES attempts, each waiting attempt number times the interval; with the
        // default 500 ms, attempt 2 waits 1000 ms.
        return RetryCompletableFuture.retryFuture(
                () -> cacheService.remove(tenantId, tenantId),
                MAX_RETRIES,
                retryAttemptNum -> retryAttemptNum * retryIntervalMillisForCacheInvalidation,
                executor
        ).exceptionally(e -> {
            // After the last failure the future completes normally with null, so a stale entry can
            // remain until its TTL expires.
            log.warn("Unable to invalidate active idps cache for tenant {}", tenantId, e);
            return null;
        });
    }

    public CompletionStage<ActiveIdentityProviders> saveActiveIdentityProvidersToCache(
            final String tenantId,
            final ActiveIdentityProviders activeIdentityProviders
    ) {
        return cacheService.save(
                tenantId,
                tenantId,
                activeIdpCacheTtlInSeconds,
                activeIdentityProviders
        ).exceptionally(e -> {
            // On failure the input is returned as if it had been stored, which keeps the caller's
            // chain going.
            log.warn("Unable to save active idps to cache", e);
            return activeIdentityProviders;
        });
    }
}
