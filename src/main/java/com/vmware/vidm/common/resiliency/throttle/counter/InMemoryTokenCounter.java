/*
 * Keeps two in-process concurrency counts, one global and one per tenant, each capped by an
 * optional config limit. acquire checks the global count and then the tenant count through one
 * compare-and-update helper, and release lowers both. The futures come back already completed, so
 * callers never wait.
 */
package com.vmware.vidm.common.resiliency.throttle.counter;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.resiliency.config.ConcurrencyThrottleConfig;

import jakarta.annotation.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Counts concurrent holders per key within this process only. A null key turns that level's
 * counter off entirely.
 */
@ParametersAreNonnullByDefault
public class InMemoryTokenCounter implements TokenCounter {

  private final String globalKey;
  private final String tenantKey;
  @VisibleForTesting
  final AtomicInteger globalCounter;
  /**
   * Package-private like globalCounter. Both counts change only through the two helpers below, so
   * neither drops below zero.
   */
  final AtomicInteger tenantCounter;

  public InMemoryTokenCounter(@Nullable final String globalKey,
      @Nullable final String tenantKey) {
    this.globalKey = globalKey;
    this.tenantKey = tenantKey;
    this.globalCounter = new AtomicInteger(0);
    this.tenantCounter = new AtomicInteger(0);
  }

  @Override
  public CompletableFuture<Boolean> acquire(final String requestId,
      @Nullable final ConcurrencyThrottleConfig globalThrottleConfig,
      @Nullable final ConcurrencyThrottleConfig tenantThrottleConfig) {
    // Global is taken first. When the result is false, nothing stays held, because a failed tenant
    // take hands the global slot back below.
    boolean globalAcquired = (globalKey == null) || acquire(globalCounter, globalThrottleConfig);
    if (!globalAcquired) {
      return CompletableFuture.completedFuture(false);
    }

    boolean tenantAcquired = (tenantKey == null) || acquire(tenantCounter, tenantThrottleConfig);
    // Only the global slot needs handing back, since a tenant take that returned false left its
    // counter unchanged.
    if (!tenantAcquired && globalKey != null) {
      release(globalCounter);
    }
    return CompletableFuture.completedFuture(tenantAcquired);
  }

  @Override
  public CompletableFuture<Void> release(final String requestId) {
    // Callers should release only after an acquire that returned true, or this lowers a slot
    // another holder owns.
    if (globalKey != null) {
      release(globalCounter);
    }
    if (tenantKey != null) {
      release(tenantCounter);
    }
    return CompletableFutures.COMPLETED_VOID_FUTURE;
  }

  @VisibleForTesting
  void release(AtomicInteger counter) {
    counter.updateAndGet(prev -> {
          // Floors at zero: prev 3 becomes 2, but prev 0 stays 0.
          if (prev <= 0) {
            return 0;
          }
          return prev - 1;
        });
  }

  @VisibleForTesting
  boolean acquire(AtomicInteger counter, @Nullable final ConcurrencyThrottleConfig throttleConfig) {
    AtomicBoolean acquired = new AtomicBoolean(false);
    // The lambda can rerun under contention, so the flag is set on every pass and the last run
    // decides. With limit 2, prev 2 is kept and gives false, while prev 1 becomes 2 and gives
    // true. A null config never rejects.
    counter.updateAndGet(prev -> {
      if ((throttleConfig != null)  && (prev >= throttleConfig.getMaxConcurrentRequests())) {
        acquired.set(false);
        return prev;
      }
      acquired.set(true);
      return prev + 1;
    });
    return acquired.get();
  }
}
