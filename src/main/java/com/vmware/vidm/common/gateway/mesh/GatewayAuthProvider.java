/*
 * Supplies "Bearer" Authorization values from a cached gateway token and fetches a new token
 * through the supplied future when the cached one is expired, counting the grace period, or has
 * been marked failed by an auth failure. A StampedLock write lock, tried for only a short wait,
 * lets one caller fetch at a time; callers that miss the lock get whatever is cached, even stale
 * or empty, instead of blocking. init() schedules a refresh every minute on a daemon thread so
 * that requests usually find a valid token.
 */
package com.vmware.vidm.common.gateway.mesh;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.Response;

import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayAuthProvider implements AuthProvider {
    private static final Logger log = LoggerFactory.getLogger(GatewayAuthProvider.class);

    /**
     * Default number of milliseconds a caller waits for the write lock before falling back to the
     * cached token.
     */
    public static final int WAIT_FOR_TOKEN_LOCK_MILLIS = 10;
    /**
     * Passed to GatewayToken.isExpired with the clock, so with the default a token counts as
     * invalid 300 seconds before its expiry.
     */
    public static final int TOKEN_EXPIRATION_GRACE_PERIOD_SECONDS = 300; // 5 minutes

    private final Clock clock;
    private final Supplier<CompletableFuture<GatewayToken>> tokenSupplier;

    // Token Acquisition and Update
    private final StampedLock lock;
    /**
     * Runs only the periodic refresh; when none is given, a single daemon thread is created so it
     * cannot keep the JVM alive.
     */
    private final ScheduledExecutorService executorService;
    /**
     * Flipped once by init() so the refresh job is scheduled at most once per instance.
     */
    private final AtomicBoolean initialized;
    private int tokenUpdateLockWaitMillis = WAIT_FOR_TOKEN_LOCK_MILLIS;
    private int tokenExpirationGracePeriodSeconds = TOKEN_EXPIRATION_GRACE_PERIOD_SECONDS;

    /**
     * GatewayToken Tracker and implicit cache
     */
    private volatile Optional<GatewayTokenTracker> tracker;

    /**
     * Uses the UTC system clock and a refresher thread of its own.
     */
    public GatewayAuthProvider(final Supplier<CompletableFuture<GatewayToken>> tokenSupplier) {
        this(Clock.systemUTC(), tokenSupplier, Optional.empty());
    }

    public GatewayAuthProvider(
            final Clock clock,
            Supplier<CompletableFuture<GatewayToken>> tokenProvider,
            Optional<ScheduledExecutorService> executorService) {
        this.clock = clock;
        this.tokenSupplier = tokenProvider;
        this.tracker = Optional.empty();

        // Token refresh
        this.lock = new StampedLock();
        this.initialized = new AtomicBoolean();
        // The identity hash in the thread name tells apart the refresher threads of different
        // provider instances.
        this.executorService = executorService.orElseGet(() -> Executors.newSingleThreadScheduledExecutor(
                new BasicThreadFactory
                        .Builder()
                        .daemon(true)
                        .namingPattern("Gateway-Token-Refresher-" + System.identityHashCode(this))
                        .build()));
    }

    public GatewayAuthProvider init() {

        // compareAndSet makes repeated or concurrent init() calls no-ops after the first.
        if (initialized.compareAndSet(false, true)) {
            // An initial delay of 0 fetches at once, and each next run starts one minute after the
            // previous one ends. get() blocks the refresher thread until the fetch settles, and
            // the catch matters because an exception escaping the task would cancel all later
            // runs.
            executorService.scheduleWithFixedDelay(() -> {
                try {
                    getTokenFromCacheOrFetchNew().get();
                } catch (Exception e) {
                    log.warn("Failed to initizalie and pre-fetch gateway token.", e);
                }
            }, 0, 1, TimeUnit.MINUTES);

            log.info("Initialized ...");
        }

        return this;
    }

    /**
     * Both setters return this for chaining and reject zero or negative values.
     */
    public GatewayAuthProvider withTokenExpirationGracePeriodSeconds(int tokenExpirationGracePeriodSeconds) {
        if (tokenExpirationGracePeriodSeconds <= 0) {
            throw new IllegalArgumentException("Value must be non-zero positive integer.");
        }
        this.tokenExpirationGracePeriodSeconds = tokenExpirationGracePeriodSeconds;
        return this;
    }

    public GatewayAuthProvider withTokenUpdateLockWaitMillis(int tokenUpdateLockWaitMillis) {
        if (tokenUpdateLockWaitMillis <= 0) {
            throw new IllegalArgumentException("Value must be non-zero positive integer.");
        }
        this.tokenUpdateLockWaitMillis = tokenUpdateLockWaitMillis;
        return this;
    }

    /**
     * The hints are ignored. An empty Optional means no token was cached or fetched; otherwise the
     * value is "Bearer " followed by the token.
     */
    @Override
    public CompletableFuture<Optional<String>> getAuthorization(final String... hints) {
        return getTokenFromCacheOrFetchNew()
              .thenApply(optionalToken -> optionalToken.map(GatewayToken::getToken)
                    .map(this::asAuthorizationHeaderValue));
    }

    @Override
    public CompletableFuture<Void> onAuthFailure(final Response response) {
        log.warn("Authentication failure, purging cached GatewayToken.", response);
        // Raising the error count makes isValid false, so the next call tries a fetch, while
        // callers that miss the lock still get this token.
        tracker.ifPresent(GatewayTokenTracker::invalidate);
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * Basic synchronous and optimistic locking mechanism.
     *
     * @return cached or newly acquired GatewayToken, if any
     */
    private CompletableFuture<Optional<GatewayToken>> getTokenFromCacheOrFetchNew() {

        // Fast path: a valid cached token is returned without touching the lock.
        return getValidTokenFromCache()
              .map(Optional::of)
              .map(CompletableFuture::completedFuture)
              .orElseGet(() -> {

                  final long stamp;

                  try {
                      // tryWriteLock returns 0 if the lock is not obtained within the wait, and
                      // any other value is the stamp needed to unlock.
                      stamp = lock.tryWriteLock(tokenUpdateLockWaitMillis, TimeUnit.MILLISECONDS);
                  } catch (InterruptedException e) {
                      log.error("Interrupted while getting lock for new token acqusition.", e);
                      return CompletableFutures.failed(e);
                  }


                  // Someone already has lock - do not block and return cached token, even if it's expired or empty;
                  if (stamp == 0) {
                      log.debug("Failed to acquired lock. returning from cache - {}", tracker);
                      // Returns the cached token whatever its validity, or empty if nothing was
                      // ever fetched.
                      return CompletableFuture.completedFuture(tracker.map(GatewayTokenTracker::getToken));
                  }

                  log.debug("Acquired lock. [Stamp:{}]", stamp);

                  // Return valid cached token as we've acquired lock but got valid token
                  return getValidTokenFromCache().map(cachedToken -> {
                      log.debug("Released lock [Cached]. [Stamp:{}]", stamp);
                      lock.unlockWrite(stamp);
                      return CompletableFuture.completedFuture(Optional.of(cachedToken));
                  })
                  // Fetch new token from token supplier.
                  .orElseGet(() -> {
                      log.debug("Fetching new token. [Stamp:{}]", stamp);
                      return supplyToken()
                              .thenApply(Optional::ofNullable)
                              .handle((fetchedToken, exception) -> {
                                  try {

                                      // New GatewayToken could not be obtained, return cached value.
                                      if (exception != null) {
                                          // On failure the old tracker, with its error count,
                                          // stays in place, so the next call tries to fetch again.
                                          log.warn("Failed to acquire token, returning cached token - {}, {}", tracker,
                                                  exception.getMessage());
                                          return (tracker.map(GatewayTokenTracker::getToken));
                                      }

                                      // New token must be updated into token tracker.
                                      tracker = fetchedToken.map(gatewayToken -> new GatewayTokenTracker(gatewayToken));

                                      log.info("Successfully acquired - {}", tracker);

                                      return (tracker.map(GatewayTokenTracker::getToken));

                                  } finally {
                                      // Always release the lock
                                      log.debug("Released lock [Fetched]. [Stamp:{}]", stamp);
                                      lock.unlockWrite(stamp);
                                  }
                              });
                  });
              });
    }

    /**
     * Turns a synchronous throw from the supplier into a failed future, so the handle stage still
     * runs and releases the lock.
     */
    private CompletableFuture<GatewayToken> supplyToken() {
        try {
            return tokenSupplier.get();
        } catch (RuntimeException e) {
            return CompletableFutures.failed(e);
        }
    }

    private Optional<GatewayToken> getValidTokenFromCache() {
        // Valid means no auth failure has been recorded and the token is not expired within the
        // grace period.
        if (tracker.filter(GatewayTokenTracker::isValid).isPresent()) {

            log.trace("Returning cached GatewayToken - {}", tracker);

            return tracker.map(GatewayTokenTracker::getToken);
        }

        log.debug("Returning empty GatewayToken, cache is empty");

        return Optional.empty();
    }

    /**
     * Subclasses can override this to change the header format.
     */
    protected String asAuthorizationHeaderValue(final String token) {
        return "Bearer " + token;
    }

    /**
     * GatewayTokenTracker internal class to track how many times a GatewayToken has
     * been in error.
     */
    class GatewayTokenTracker {

        private final GatewayToken token;
        /**
         * Count of auth failures reported for this token. It is never reset, so once it is
         * non-zero the tracker stays invalid until a new fetch replaces it.
         */
        private final AtomicInteger errors;

        private GatewayTokenTracker(GatewayToken token) {
            this.token = token;
            this.errors = new AtomicInteger(0);
        }

        GatewayToken getToken() {
            return token;
        }

        int getErrorCount() {
            return errors.get();
        }

        private void invalidate() {
            errors.incrementAndGet();
        }

        /**
         * Reads the outer provider's clock and grace period, and logs each time a check finds the
         * token invalid.
         */
        private boolean isValid() {
            final boolean isValid = errors.get() == 0
                    && !token.isExpired(clock, tokenExpirationGracePeriodSeconds);

            if (!isValid) {
                log.info("Invalid Token - [Now: {}] - {}", clock.instant(), this);
            }

            return isValid;
        }

        @Override
        public String toString() {
            return token + "[Errors:" + errors.get() + "]";
        }
    }

    /**
     * Package-visible accessor that exposes the current tracker, if any.
     */
    Optional<GatewayTokenTracker> getTokenTracker() {
        return tracker;
    }
}
