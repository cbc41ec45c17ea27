package com.vmware.vidm.common.resiliency.ratelimit.counter;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of token bucket algorithm kept in memory.<br>
 * Each request costs {@link #PRECISION_FACTOR} tokens, so that a bucket can be refilled in
 * fractions of a request every fill interval.
 */
public class InMemoryCounter implements RateCounter {

  /**
   * Each request costs 1000 tokens, so a refill can add a fraction of a request. For example, at
   * 60 requests per minute the bucket holds 60000 tokens, and a 1000 ms interval adds 1000 tokens,
   * which is one request.
   */
  private static final int PRECISION_FACTOR = 1000;
  private static final long MILLIS_IN_ONE_MINUTE = TimeUnit.MINUTES.toMillis(1);
  private final ConcurrentHashMap<String, CounterEntry> counterMap = new ConcurrentHashMap<>();
  private long fillIntervalInMillis = DEFAULT_FILL_INTERVAL_IN_MILLIS;

  @Override
  public CompletableFuture<Optional<Boolean>> acquire(
      @Nullable final String globalKey,
      final int globalRequestsPerMinute,
      @Nullable final String tenantKey,
      final int tenantRequestsPerMinute) {
    return acquire(
        globalKey,
        globalRequestsPerMinute,
        ONE_TOKEN,
        tenantKey,
        tenantRequestsPerMinute,
        ONE_TOKEN
    );
  }

  @Override
  public CompletableFuture<Optional<Boolean>> acquire(
      @Nullable final String globalKey,
      final int globalRequestsPerMinute,
      final int globalTokensRequested,
      @Nullable final String tenantKey,
      final int tenantRequestsPerMinute,
      final int tenantTokensRequested
  ) {
    // The global bucket is tried first. If it denies the request, the tenant bucket is not
    // touched.
    final boolean globalAcquire = acquire(globalKey, globalRequestsPerMinute, globalTokensRequested);
    if (!globalAcquire) {
      return CompletableFuture.completedFuture(Optional.of(false));
    }
    final boolean tenantAcquire = acquire(tenantKey, tenantRequestsPerMinute, tenantTokensRequested);
    // This condition repeats the skip check of the private acquire, so a refund only goes to a
    // global bucket that was really debited. That bucket's entry exists because putIfAbsent ran
    // for it.
    if (!tenantAcquire && globalKey != null && globalRequestsPerMinute >= 1 && globalTokensRequested >= 1) {
      // global counter acquired but tenant counter could not be acquired, return acquired tokens
      counterMap.computeIfPresent(
          globalKey,
          (k, globalCounter) -> {
            globalCounter.setTokens(
                Math.min(globalRequestsPerMinute * PRECISION_FACTOR,
                    globalCounter.getTokenCnt() + globalTokensRequested * PRECISION_FACTOR),
                globalCounter.getLastRefreshTime()
            );
            return globalCounter;
          }
      );
    }
    return CompletableFuture.completedFuture(Optional.of(tenantAcquire));
  }

  /**
   * Refills the bucket of the given key for the elapsed fill intervals and then tries to take
   * the requested tokens from it.
   */
  private boolean acquire(
      @Nullable final String key,
      final int requestsPerMinute,
      final int tokensRequested
  ) {
    // If this counter is being used but the client has not set the key or not set the limit
    // then we should not track it
    if (key == null || requestsPerMinute < 1 || tokensRequested < 1) {
      // An untracked key or limit counts as acquired, so the other bucket alone decides the
      // result.
      return true;
    }
    final int bucketSize = requestsPerMinute * PRECISION_FACTOR;
    final int tokensToAcquire = tokensRequested * PRECISION_FACTOR;
    final int tokensPerFillInterval =
        new Double(Math.ceil(bucketSize * fillIntervalInMillis / (double) MILLIS_IN_ONE_MINUTE))
            .intValue();

    final long currentTime = System.currentTimeMillis();
    // The flag carries the result out of the computeIfPresent lambda, which runs atomically per
    // key.
    final AtomicBoolean isAcquired = new AtomicBoolean(false);
    // atomically add counter if not present
    counterMap.putIfAbsent(
        key,
        new CounterEntry(bucketSize, currentTime)
    );
    // atomically check and update tokens
    counterMap.computeIfPresent(
        key,
        (k, counterEntry) -> {
          // Only whole intervals count; time shorter than one fill interval adds no tokens.
          final long intervalsPassed = (currentTime - counterEntry.getLastRefreshTime())
              / fillIntervalInMillis;

          // try to get counter after refreshing size
          if (intervalsPassed > 0) {
            // Refilled tokens are capped at the bucket size, so idle time never builds a burst
            // larger than one minute's limit.
            final int newTokenCnt = (int) Math
                .min(bucketSize, tokensPerFillInterval * intervalsPassed + counterEntry.getTokenCnt());
            // The refresh time moves forward by whole intervals only, so a partial interval is
            // kept for the next call. For example, 2500 ms elapsed with a 1000 ms interval adds
            // two intervals' tokens and carries 500 ms forward.
            final long millisSinceLastInterval =
                (currentTime - counterEntry.getLastRefreshTime()) % fillIntervalInMillis;
            counterEntry.setTokens(
                newTokenCnt,
                currentTime - millisSinceLastInterval
            );
          }

          // A request takes all of its tokens or none of them.
          if (counterEntry.getTokenCnt() >= tokensToAcquire) {
            counterEntry.removeTokens(tokensToAcquire);
            isAcquired.set(true);
          }

          return counterEntry;
        }
    );
    return isAcquired.get();
  }

  @VisibleForTesting
  int getCurrentCount(final String key) {
    // This throws NullPointerException when the key has no entry.
    return counterMap.get(key).getTokenCnt();
  }

  @VisibleForTesting
  void setFillIntervalInMillis(final long fillIntervalInMillis) {
    this.fillIntervalInMillis = fillIntervalInMillis;
  }

  @VisibleForTesting
  void clearTokens(final String key) {
    // The empty bucket refills from now.
    counterMap.put(
        key,
        new CounterEntry(0, System.currentTimeMillis())
    );
  }

  @VisibleForTesting
  void reset(final String key) {
    counterMap.remove(key);
  }

  private static class CounterEntry {

    private Integer tokenCnt;
    private long lastRefreshTime;

    CounterEntry(final int initialCnt, final long lastRefreshTime) {
      setTokens(initialCnt, lastRefreshTime);
    }

    void setTokens(final int tokenCnt, final long lastRefreshTime) {
      this.lastRefreshTime = lastRefreshTime;
      this.tokenCnt = tokenCnt;
    }

    void removeTokens(final int cnt) {
      this.tokenCnt -= cnt;
    }

    int getTokenCnt() {
      return tokenCnt;
    }

    long getLastRefreshTime() {
      return lastRefreshTime;
    }
  }
}
