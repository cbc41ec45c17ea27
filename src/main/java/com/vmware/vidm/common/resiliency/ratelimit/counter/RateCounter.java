package com.vmware.vidm.common.resiliency.ratelimit.counter;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Completes with Optional.of(true) or Optional.of(false). An empty Optional means the outcome
 * could not be decided.
 */
public interface RateCounter {

  /**
   * The four-argument acquire uses this as the cost of a request for both buckets.
   */
  int ONE_TOKEN = 1;
  /**
   * Buckets are refilled once per interval. Implementations let tests change the interval.
   */
  long DEFAULT_FILL_INTERVAL_IN_MILLIS = TimeUnit.SECONDS.toMillis(1);

  /**
   * Returns whether this rate can be acquired or not. This is a non-blocking call.
   * @param globalKey global key used for implementing counters
   * @param globalRequestsPerMinute Requests per minute to global rate limit. Negative values implies disabling global rate limit 
   * @param tenantKey tenant key used for implementing counters
   * @param tenantRequestsPerMinute Requests per minute to tenant rate limit. Negative values implies disabling tenant rate limit 
   * @return CompletableFuture with the result, true if acquired, else false
   */
  CompletableFuture<Optional<Boolean>> acquire(
      @Nullable String globalKey,
      int globalRequestsPerMinute,
      @Nullable String tenantKey,
      int tenantRequestsPerMinute
  );
  
  /**
   * Returns whether this rate can be acquired or not. This is a non-blocking call.
   * @param globalKey global key used for implementing counters
   * @param globalRequestsPerMinute Requests per minute to global rate limit. Negative values implies disabling global rate limit 
   * @param globalTokensRequested Number of tokens requested for global rate limit 
   * @param tenantKey tenant key used for implementing counters
   * @param tenantRequestsPerMinute  Requests per minute to tenant rate limit. Negative values implies disabling tenant rate limit 
   * @param tenantTokensRequested Number of tokens requested for tenant rate limit 
   * @return CompletableFuture with the result, true if acquired, else false
   */
  CompletableFuture<Optional<Boolean>> acquire(
      @Nullable String globalKey,
      int globalRequestsPerMinute,
      int globalTokensRequested,
      @Nullable String tenantKey,
      int tenantRequestsPerMinute,
      int tenantTokensRequested
  );

  /**
   * Implementations with an external store override this to report UNAVAILABLE.
   */
  default CounterState getCounterState() {
    return CounterState.AVAILABLE;
  }

  enum CounterState {
    AVAILABLE,
    UNAVAILABLE
  }
}
