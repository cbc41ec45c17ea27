package com.vmware.vidm.cache.local;

import com.github.benmanes.caffeine.cache.AsyncCacheLoader;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class LoadingCacheService<V> {

  private static final Logger log = LoggerFactory.getLogger(LoadingCacheService.class);
  private final AsyncLoadingCache<String, V> asyncLoadingCache;
  private final ContextPassingExecutor contextPassingExecutor;

  /**
   * Creates a LoadingCacheService.
   *
   * @param asyncLoaderFunction          Function that loads the cache items
   * @param cacheItemExpiration          expiration based on duration since last update
   * @param maxItemsInCache              maximum number of items to be stored within cache
   * @param contextPassingExecutor        used for loading Cache items
   */
  public LoadingCacheService(Function<String, CompletableFuture<V>> asyncLoaderFunction,
                             Duration cacheItemExpiration, int maxItemsInCache,
                             ContextPassingExecutor contextPassingExecutor) {
    // The defaults are expire-after-write, no retries and no retry delay.
    this(asyncLoaderFunction, cacheItemExpiration, maxItemsInCache, false,0,
            Duration.ZERO,contextPassingExecutor);
  }

  /**
   * Creates a LoadingCacheService.
   *
   * @param asyncLoaderFunction          Function that loads the cache items
   * @param cacheItemExpiration          expiration based on duration since last update
   * @param maxItemsInCache              maximum number of items to be stored within cache
   * @param refreshOnExpiry              set true if key needs to be refreshed on every cacheItemExpiration
   * @param maxRetries                   configures amount of retries made for loading value
   * @param retryInterval                configures after how long we retry for loading value
   * @param contextPassingExecutor        used for loading Cache items
   */
  public LoadingCacheService(Function<String, CompletableFuture<V>> asyncLoaderFunction,
                             Duration cacheItemExpiration, int maxItemsInCache, boolean refreshOnExpiry,
                             int maxRetries, Duration retryInterval,
                             ContextPassingExecutor contextPassingExecutor) {

    this.contextPassingExecutor = contextPassingExecutor;
    // Each load is retried through RetryCompletableFuture, and the delay grows linearly with r (a
    // 500 ms interval gives 500, 1000, 1500 ms for r = 1, 2, 3). With maxRetries 0 and a zero
    // interval, a single attempt is made.
    AsyncCacheLoader<String, V> asyncLoader = (key, executor) ->
            RetryCompletableFuture.retryFuture(() -> asyncLoaderFunction.apply(key), maxRetries,
                    r -> r * retryInterval.toMillis(), executor)
            .exceptionally(ex -> {
              // After the last attempt fails, the future completes with null. Caffeine then drops
              // the entry, so callers see an empty Optional and the next get starts a fresh load.
              log.error("loader function for key: {} failed, invalidating cache entry", key, ex);
              return null;
            });

    // recordStats is needed for getCacheStats to report counts. Loads and their callbacks run on
    // the context-passing executor.
    Caffeine<Object, Object> cacheBuilder =
            Caffeine.newBuilder()
                    .maximumSize(maxItemsInCache)
                    .executor(this.contextPassingExecutor)
                    .recordStats();
    // In refresh mode, entries have no time-based expiry. Once the duration passes, the old value
    // is still returned while a reload runs, and entries leave only through size eviction or
    // invalidation.
    if (refreshOnExpiry) {
      cacheBuilder.refreshAfterWrite(cacheItemExpiration);
    } else {
      // In expiry mode, the entry is removed once the duration passes, and the next get waits for
      // a new load.
      cacheBuilder.expireAfterWrite(cacheItemExpiration);
    }
    this.asyncLoadingCache = cacheBuilder
            .buildAsync(asyncLoader);
  }

  /**
   * Get the value for the key specified from cache. If value not found, returns empty Optional.
   *
   * @param key, must not be null
   * @return Value for the key specified
   */
  public CompletableFuture<Optional<V>> get(String key) {
    log.debug("Retrieving value for key {} ", key);
    return CompletableFutures
            .withContext(asyncLoadingCache.get(key), this.contextPassingExecutor).thenApply(value -> {
              log.debug("Found value in cache for key: {}", key);
              // A failed load was already turned into null, so this future yields an empty
              // Optional rather than completing exceptionally.
              return Optional.ofNullable(value);
            });
  }

  /**
   * Returns the value associated with the key in this cache without waiting for a load,
   * if the specified key is not already associated in cache, will only kick-off value retrieval in background
   *
   * @param key, must not be null
   * @return the cached value, or empty Optional if it is not loaded yet
   */
  public Optional<V> getValue(String key) {
    // This also returns a future whose load is still in flight. For such a future, getNow(null)
    // gives null and so an empty Optional.
    CompletableFuture<V> valueFuture = asyncLoadingCache.getIfPresent(key);
    if (valueFuture == null) {
      log.debug("Value is not present in cache for key: {}", key);
      get(key);
      return Optional.empty();
    }
    return Optional.ofNullable(valueFuture.getNow(null));
  }

  /**
   * loads a new value for the key asynchronously. While the new value is loading the
   * previous value (if any) will continue to be returned by get(key) unless it is evicted. If the
   * new value is loaded then it will replace the previous value in the cache. If exception is
   * thrown while refreshing, the entry will remain in the cache and the exception will be logged
   * . {@link LoadingCacheService#refresh(String)}
   *
   * @param key, must not be null
   * @throws CompletionException if the computation threw an exception
   * @throws RejectedExecutionException  if this task cannot be accepted for execution
   */
  public void refresh(String key) {
    log.info("Received call to refresh key {} ", key);
    asyncLoadingCache.synchronous().refresh(key);
  }

  /**
   * Invalidates the specified key from cache
   *
   * @param key, must not be null
   */
  public void invalidate(String key) {
    log.debug("Received call to invalidate key {} ", key);
    asyncLoadingCache.synchronous().invalidate(key);
  }

  /**
   * Invalidate the entire cache
   */
  public void invalidateAllEntries() {
    asyncLoadingCache.synchronous().invalidateAll();
  }

  @VisibleForTesting
  CacheStats getCacheStats() {
    return asyncLoadingCache.synchronous().stats();
  }
}
