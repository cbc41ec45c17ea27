/*
 * Wraps one named Ehcache cache held by the process-wide singleton CacheManager, storing and
 * reading serializable values by string key. The constructor either creates that cache with the
 * given size and TTL or attaches to the one already there, so every instance shares the same
 * entries. getObject hides expired entries, and shutdown stops the shared manager for all
 * instances.
 */
package com.vmware.vidm.common.accesscontrol.retrieval.cache;

import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import java.io.Serializable;

import javax.annotation.ParametersAreNonnullByDefault;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

@ParametersAreNonnullByDefault
public class EhcacheService {

    private static final String ACS_RULES_CACHE = "ACSRulesCache";
    protected Ehcache ehcache;

    public EhcacheService(final int maxCacheSize, final long cacheTtl) {
        CacheManager cacheManager = getCacheManager();
        // The size and TTL arguments take effect only when this call creates the cache; an
        // instance built after the cache exists reuses it unchanged and skips the TTL check.
        if (!cacheManager.cacheExists(ACS_RULES_CACHE)) {
            CacheConfiguration ehcacheConfig = new CacheConfiguration(ACS_RULES_CACHE, maxCacheSize);

            // Ensures every cache entry will expire at the specified TTL.
            if (cacheTtl <= 0) {
                throw new IllegalArgumentException("Eternal cache not supported, must pass ttl");
            }

            ehcacheConfig.setTimeToLiveSeconds(cacheTtl);

            // Add the new cache while ensuring only one is added in case of concurrency.
            ehcache = cacheManager.addCacheIfAbsent(new Cache(ehcacheConfig));
        } else {
            ehcache = cacheManager.getEhcache(ACS_RULES_CACHE);
        }
    }

    @PreDestroy
    public void shutdown() {
        getCacheManager().shutdown();
    }

    @Nullable
    public Object getObject(final String key) {
        Object result = null;
        Element myCacheEntry = ehcache.get(key);

        if (myCacheEntry != null) {
            // An entry past its TTL reads as null, the same as a missing key.
            if (!myCacheEntry.isExpired()) {
                result = myCacheEntry.getObjectValue();
            }
        }
        return result;
    }

    public void putObject(final String key, final Serializable object) {
        ehcache.put(new Element(key, object));
    }

    public void putObject(final String key, final Serializable object, long ttl) {
        Element element = new Element(key, object);
        // The per-entry TTL in seconds replaces the cache default; the long is narrowed to int, so
        // the value must fit in an int.
        element.setTimeToLive((int) ttl);
        ehcache.put(element);
    }

    private CacheManager getCacheManager() {
        return CacheManager.getInstance();
    }
}
