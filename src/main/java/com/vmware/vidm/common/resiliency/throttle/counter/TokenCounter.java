/*
 * Declares the asynchronous contract for taking and returning a concurrency token per request id,
 * with global and tenant limit configs that may be null to skip that level.
 */
package com.vmware.vidm.common.resiliency.throttle.counter;

import com.vmware.vidm.common.resiliency.config.ConcurrencyThrottleConfig;

import jakarta.annotation.Nullable;

import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface TokenCounter {

  CompletableFuture<Boolean> acquire(final String requestId,
      @Nullable final ConcurrencyThrottleConfig throttleConfig,
      @Nullable final ConcurrencyThrottleConfig tenantThrottleConfig);

  CompletableFuture<Void> release(final String requestId);
}
