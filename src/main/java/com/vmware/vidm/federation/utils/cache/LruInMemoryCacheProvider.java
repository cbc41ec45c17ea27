package com.vmware.vidm.federation.utils.cache;

import com.google.common.base.Preconditions;
import com.vmware.vidm.cache.CacheProvider;
import com.vmware.vidm.cache.CachedObject;
import com.vmware.vidm.cache.JsonObjectSerializer;
import com.vmware.vidm.common.async.CompletableFutures;

import java.time.Clock;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections4.map.LRUMap;

/**
 * Simple LRU in-memory cache provider implementation using the Apache Common Collections LRUMap.
 * This class will store the cached objects in a synchronized map. Items will be removed according to the following
 * rules:
 *      - The default eviction policy of removing the least recently used member when the map has reached a fixed
 *        size is used
 *      - Additionally, any items that have outlived their TTL will be removed whenever accessed
 * The implementation here is NOT distributed and is only intended to be utilized on single-node level
 * @property map stores the cached items, internally typed as CacheObjectWithTtl for TTL handling
 */
@ParametersAreNonnullByDefault
public class LruInMemoryCacheProvider<V extends CachedObject> implements CacheProvider<V> {
    private final Map<String, CacheObjectWithTtl> map;
    private final Clock clock;
    private final JsonObjectSerializer<V> jsonSerializer;

    public LruInMemoryCacheProvider(int maxSize) {
        this(maxSize, Clock.systemUTC());
    }

    public LruInMemoryCacheProvider(int maxSize, Clock clock) {
        Preconditions.checkArgument(maxSize >= 0, "Max size must be greater than 0");
        this.clock = clock;
        // The LRUMap reorders entries on get, so reads also mutate it and need the same
        // synchronized wrapper as writes. Eviction drops the least recently used entry once
        // maxSize is reached.
        this.map = Collections.synchronizedMap(new LRUMap<>(maxSize));
        this.jsonSerializer = new JsonObjectSerializer<>();
    }

    /**
     * This entry has no TTL, so only LRU eviction or remove() drops it.
     */
    public CompletableFuture<Void> put(String key, V value) {
        byte[] serializedValue = jsonSerializer.serialize(value);
        CacheObjectWithTtl ttlVal = new CacheObjectWithTtl(serializedValue, this.clock);
        this.map.put(key, ttlVal);
        // All work is done synchronously, so the returned future is already complete.
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }
    
    /**
     * The TTL is truncated to whole seconds, and a negative TTL throws IllegalArgumentException.
     */
    public CompletableFuture<Void> put(String key, V value, long ttlInMillis) {
        byte[] serializedValue = jsonSerializer.serialize(value);
        CacheObjectWithTtl ttlVal = new CacheObjectWithTtl(serializedValue, ttlInMillis, this.clock);
        this.map.put(key, ttlVal);
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    public CompletableFuture<Optional<V>> get(String key) {
        Optional<CacheObjectWithTtl> cached = Optional.ofNullable(map.get(key));
        // Expiry is enforced lazily: an expired entry is removed only when it is read. An entry
        // that is never read stays until LRU eviction or remove().
        if (cached.filter(CacheObjectWithTtl::hasExpired).isPresent()) {
            map.remove(key, cached.get());
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return CompletableFuture.completedFuture(cached
                .map(CacheObjectWithTtl::getValue)
                .map(jsonSerializer::deserialize));
    }

    public CompletableFuture<Void> remove(String key) {
        map.remove(key);
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }
}
