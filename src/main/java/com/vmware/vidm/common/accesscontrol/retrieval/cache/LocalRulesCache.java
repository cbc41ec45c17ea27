/*
 * Adapts the synchronous EhcacheService to the asynchronous RulesCache contract by wrapping every
 * result in an already completed future. Cache errors are logged and swallowed, so callers never
 * see cache exceptions. A failed put still completes normally, and a failed get reads as a miss.
 */
package com.vmware.vidm.common.accesscontrol.retrieval.cache;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.accesscontrol.retrieval.EffectiveRules;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import jakarta.annotation.PreDestroy;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class LocalRulesCache implements RulesCache {

    private static final Logger log = LoggerFactory.getLogger(LocalRulesCache.class);

    private EhcacheService ehcacheService;
    private static final int DEFAULT_MAX_CACHE_SIZE = 1000;
    /**
     * 30 minutes, i.e. 1800 seconds; together with 1000 entries, this is what the no-argument
     * constructor asks for.
     */
    private static final long DEFAULT_CACHE_TTL_IN_SECONDS = TimeUnit.MINUTES.toSeconds(30);

    public LocalRulesCache() {
        ehcacheService = new EhcacheService(DEFAULT_MAX_CACHE_SIZE, DEFAULT_CACHE_TTL_IN_SECONDS);
    }

    @VisibleForTesting
    protected LocalRulesCache(EhcacheService ehcacheService) {
        this.ehcacheService = ehcacheService;
    }

    /**
     * These arguments apply only if the shared Ehcache cache does not exist yet, since
     * EhcacheService otherwise reuses the existing one.
     */
    public LocalRulesCache(final int maxCacheSize, final long cacheTtl) {
        ehcacheService = new EhcacheService(maxCacheSize, cacheTtl);
    }

    @Override
    public CompletableFuture<Void> put(String key, EffectiveRules effectiveRules, long ttl) {
        try {
            return CompletableFuture.completedFuture(putObject(key, effectiveRules, ttl));
        } catch (Exception e) {
           log.error(String.format("Could not add entry: %s to the cache.", key), e);
           return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Returns a null Void so the write can be passed straight into completedFuture.
     */
    private Void putObject(String key, EffectiveRules effectiveRules, long ttl) {
        log.debug("Adding key:{} to the cache with ttl:{}", key, ttl);
        ehcacheService.putObject(key, effectiveRules, ttl);
        return null;
    }

    @Override
    public CompletableFuture<Optional<EffectiveRules>> get(String key) {
        try {
            // A value stored under the key that is not an EffectiveRules fails the cast and lands
            // in the catch, giving an empty result.
            return CompletableFuture.completedFuture(Optional.ofNullable((EffectiveRules) ehcacheService.getObject(key)));
        } catch (Exception e) {
            log.error(String.format("Could not get entry: %s to the cache.", key), e);
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    @Override
    @PreDestroy
    public void shutdown() {
        // Stops the process-wide cache manager, so every other LocalRulesCache loses its cache as
        // well.
        ehcacheService.shutdown();
    }
}
