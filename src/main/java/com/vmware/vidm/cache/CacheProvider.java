package com.vmware.vidm.cache;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A key-value store for {@link CachedObject}s (a Redis server, an in-memory map...). Every operation is
 * asynchronous.
 *
 * @param <V> the type of the cached values
 */
public interface CacheProvider<V extends CachedObject> {

    /**
     * Stores the value under the key; it expires after the given time.
     */
    CompletableFuture<Void> put(String key, V value, long ttlInMillis);

    /**
     * Stores the value under the key with no expiry.
     */
    CompletableFuture<Void> put(String key, V value);

    /**
     * The value stored under the key, or empty if there is none (or it expired).
     */
    CompletableFuture<Optional<V>> get(String key);

    CompletableFuture<Void> remove(String key);

    /**
     * Releases the connections of the provider. Providers that hold none have nothing to release.
     */
    default void close() {
        // nothing to release
    }

    /**
     * Whether the provider is ready to serve requests. Providers with no connection to set up are always ready.
     */
    default boolean isInitialized() {
        return true;
    }
}
