/*
 * Pairs the optional rate-limit and concurrency-throttle settings of a handler method, attached
 * through HandlerMetadata.setResiliencyMetadata; either Optional is empty when that limit is not
 * set.
 */
package com.vmware.vidm.common.vertx.parser;

import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottled;

import java.util.Optional;

public class ResiliencyMetadata {

  private Optional<RateLimited> rateLimited;
  private Optional<ConcurrencyThrottled> concurrencyThrottled;

  /**
   * Both arguments are stored as given, so callers must pass Optional.empty() rather than null.
   */
  public ResiliencyMetadata(Optional<RateLimited> rateLimited, Optional<ConcurrencyThrottled> concurrencyThrottled) {
    this.rateLimited = rateLimited;
    this.concurrencyThrottled = concurrencyThrottled;
  }

  public Optional<RateLimited> getRateLimited() {
    return rateLimited;
  }

  public Optional<ConcurrencyThrottled> getConcurrencyThrottled() {
    return concurrencyThrottled;
  }
}
