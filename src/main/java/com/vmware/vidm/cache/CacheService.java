package com.vmware.vidm.cache;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tenant-aware access to a {@link CacheProvider} for one kind of value: each entry is stored under
 * "prefix:tenantId:key", so caches with different prefixes and tenants never share entries. A failed operation
 * is retried up to maxRetries times, waiting attempt number × retry interval before each retry.
 *
 * @param <V> the type of the cached values
 */
public class CacheService<V extends CachedObject> {

    private static final Logger log = LoggerFactory.getLogger(CacheService.class);

    private final CacheProvider<V> cacheProvider;
    private final String prefix;
    private final int maxRetries;
    private final long retryIntervalInMillis;
    private final ContextPassingExecutor executor;

    public CacheService(CacheProvider<V> cacheProvider, String prefix, int maxRetries, long retryIntervalInMillis,
                        ContextPassingExecutor executor) {
        this.cacheProvider = cacheProvider;
        this.prefix = prefix;
        this.maxRetries = maxRetries;
        this.retryIntervalInMillis = retryIntervalInMillis;
        this.executor = executor;
    }

    /**
     * The value stored for the tenant and key, or empty on a miss. Fails when the cache keeps failing.
     */
    public CompletableFuture<Optional<V>> get(String tenantId, String key) {
        final String cacheKey = cacheKey(tenantId, key);
        return withRetries(() -> cacheProvider.get(cacheKey));
    }

    /**
     * As {@link #get(String, String)}, but a failure is logged and reported as a miss.
     */
    public CompletableFuture<Optional<V>> getQuietly(String tenantId, String key) {
        return get(tenantId, key).exceptionally(e -> {
            log.warn("Failed to read [{}] from the {} cache", key, prefix, e);
            return Optional.empty();
        });
    }

    /**
     * Stores the value for the tenant and key; it expires after ttlInSeconds, or never when ttlInSeconds is 0 or
     * less. Completes with the stored value.
     */
    public CompletableFuture<V> save(String tenantId, String key, long ttlInSeconds, V value) {
        final String cacheKey = cacheKey(tenantId, key);
        return withRetries(() -> ttlInSeconds > 0
                ? cacheProvider.put(cacheKey, value, TimeUnit.SECONDS.toMillis(ttlInSeconds))
                : cacheProvider.put(cacheKey, value))
                .thenApply(ignored -> value);
    }

    /**
     * As {@link #save(String, String, long, Object)}, but a failure is logged and the value is still returned.
     */
    public CompletableFuture<V> saveQuietly(String tenantId, String key, long ttlInSeconds, V value) {
        return save(tenantId, key, ttlInSeconds, value).exceptionally(e -> {
            log.warn("Failed to save [{}] to the {} cache", key, prefix, e);
            return value;
        });
    }

    public CompletableFuture<Void> remove(String tenantId, String key) {
        final String cacheKey = cacheKey(tenantId, key);
        return withRetries(() -> cacheProvider.remove(cacheKey));
    }

    private String cacheKey(String tenantId, String key) {
        return prefix + ':' + tenantId + ':' + key;
    }

    private <T> CompletableFuture<T> withRetries(Supplier<CompletableFuture<T>> operation) {
        if (maxRetries <= 0) {
            try {
                return operation.get();
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        return RetryCompletableFuture.retryFuture(operation, maxRetries,
                retryAttempt -> retryAttempt * retryIntervalInMillis, executor);
    }
}
