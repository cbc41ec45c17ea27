/*
 * Caches a GatewayToken obtained from an asynchronous supplier and turns it into a Bearer
 * authorization value for HTTP requests. getAuthorization serves the cached token while its
 * tracker has no recorded errors and is not expired under the grace period. Otherwise a caller
 * takes a StampedLock write lock, checks the cache again and calls the supplier, storing the
 * result in a new tracker. Callers that cannot get the lock within the wait time, and fetches that
 * fail, fall back to whatever token is cached, valid or not. onAuthFailure marks the cached token
 * bad so a later request fetches again, and init can pre-fetch once after the optional with*
 * setters.
 */
package com.vmware.vidm.enterprise.gateway;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.gateway.mesh.GatewayToken;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.Response;

import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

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
     * Default number of seconds passed to GatewayToken.isExpired as the grace period when judging
     * the cached token.
     */
    public static final int TOKEN_EXPIRATION_GRACE_PERIOD_SECONDS = 60;

    private final Clock clock;
    private final Supplier<CompletableFuture<GatewayToken>> tokenSupplier;
    private final StampedLock lock;

    /**
     * Empty until the first successful fetch. Each fetch replaces the tracker rather than changing
     * it, so a fresh tracker starts at zero errors.
     */
    private Optional<GatewayTokenTracker> tracker;

    private int tokenUpdateLockWaitMillis = WAIT_FOR_TOKEN_LOCK_MILLIS;
    private int tokenExpirationGracePeriodSeconds = TOKEN_EXPIRATION_GRACE_PERIOD_SECONDS;

    //-------------------------------------------------------------------------
    public GatewayAuthProvider(Supplier<CompletableFuture<GatewayToken>> tokenSupplier) {
        this(Clock.systemUTC(), tokenSupplier);
    }

    public GatewayAuthProvider(Clock clock, Supplier<CompletableFuture<GatewayToken>> tokenProvider) {
        this.clock = clock;
        this.tokenSupplier = tokenProvider;

        this.tracker = Optional.empty();
        this.lock = new StampedLock();
    }


    /**
     * Blocks on the first fetch so the cache is filled. A failure is only logged and the provider
     * is still returned, so later calls try the fetch again.
     */
    public GatewayAuthProvider init() {
        try {
            getTokenFromCacheOrFetchNew().get();
        } catch (Exception e) {
            log.warn("Failed to initialize and pre-fetch gateway token.", e);
        }

        return this;
    }

    //-------------------------------------------------------------------------
    public GatewayAuthProvider withTokenExpirationGracePeriodSeconds(int tokenExpirationGracePeriodSeconds) {
        // Zero or negative values are rejected. The grace period is read on every validity check
        // and the wait time on every lock attempt, so these setters affect later lookups.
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

    //-------------------------------------------------------------------------
    @Override
    public CompletableFuture<Optional<String>> getAuthorization(String... hints) {
        // An empty result, meaning no token has been fetched yet, maps to an empty Optional. The
        // hints are not used.
        return getTokenFromCacheOrFetchNew()
            .thenApply(optionalToken -> optionalToken
                .map(GatewayToken::getToken)
                .map(this::asAuthorizationHeaderValue)
            );
    }

    @Override
    public CompletableFuture<Void> onAuthFailure(Response response) {
        log.warn("Authentication failure with response - {}, purging cached GatewayToken.", response.getStatusMessage());

        // Only increments the error count, which makes isValid fail, so the next lookup takes the
        // lock and fetches. With no cached token this does nothing.
        tracker.ifPresent(GatewayTokenTracker::invalidate);
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    //-------------------------------------------------------------------------
    @SuppressWarnings("UnnecessaryBoxing")
    private CompletableFuture<Optional<GatewayToken>> getTokenFromCacheOrFetchNew() {
        // The fast path needs no lock: a valid cached token is returned as an already-completed
        // future.
        return getValidTokenFromCache()
            .map(Optional::of)
            .map(CompletableFuture::completedFuture)
            .orElseGet(() -> {
                long stamp;
                try {
                    // tryWriteLock returns 0 when the lock stays held for the whole wait, for
                    // example past 10 ms by default while another caller's fetch is in progress.
                    stamp = lock.tryWriteLock(tokenUpdateLockWaitMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    log.error("Interrupted while getting lock for new token acquisition.", e);
                    Thread.currentThread().interrupt();
                    return CompletableFutures.failed(e);
                }

                // Rather than wait longer, a caller that missed the lock gets the current token,
                // which may be expired or invalidated, or empty before the first fetch.
                if (stamp == 0) {
                    log.debug("Failed to acquired lock. returning from cache - {}", tracker);
                    return CompletableFuture.completedFuture(tracker.map(GatewayTokenTracker::getToken));
                }

                log.debug("Acquired lock. [Stamp:{}]", stamp);

                // The cache is checked again under the lock because another caller may have stored
                // a fresh token after the first check. In that case the lock is released at once
                // and no fetch happens.
                return getValidTokenFromCache()
                    .map(cachedToken -> {
                        log.debug("Released lock [Cached]. [Stamp:{}]", stamp);
                        lock.unlockWrite(stamp);
                        return CompletableFuture.completedFuture(Optional.of(cachedToken));
                    })
                    .orElseGet(() -> {
                        log.debug("Fetching new token. [Stamp:{}]", stamp);
                        // The write lock stays held until the supplier's future completes, so
                        // callers arriving during the fetch time out on the lock and fall back to
                        // the cached token.
                        return tokenSupplier.get()
                            .thenApply(Optional::of)
                            .handle((fetchedToken, exception) -> {
                                // The finally block releases the lock after both a successful and
                                // a failed fetch.
                                try {
                                    if (exception != null) {
                                        log.error("Failed to acquire token, returning cached token - {}", tracker, exception);
                                        return tracker.map(GatewayTokenTracker::getToken);
                                    }

                                    // A successful fetch replaces the tracker, which also clears
                                    // any error count the old tracker carried.
                                    tracker = fetchedToken.map(GatewayTokenTracker::new);
                                    log.info("Successfully acquired - {}", tracker);
                                    return tracker.map(GatewayTokenTracker::getToken);
                                } finally {
                                    log.debug("Released lock [Fetched]. [Stamp:{}]", stamp);
                                    lock.unlockWrite(stamp);
                                }
                            });
                    });
            });
    }

    private Optional<GatewayToken> getValidTokenFromCache() {
        // A token is valid only with zero recorded errors and when GatewayToken.isExpired, given
        // the configured grace period, returns false.
        if (tracker.filter(GatewayTokenTracker::isValid).isPresent()) {
            log.trace("Returning cached GatewayToken - {}", tracker);
            return tracker.map(GatewayTokenTracker::getToken);
        }

        log.debug("Returning empty GatewayToken, cache is empty");
        return Optional.empty();
    }

    //-------------------------------------------------------------------------
    protected String asAuthorizationHeaderValue(String token) {
        // Protected so a subclass can change the scheme. The token is appended unchanged after
        // "Bearer ".
        return "Bearer " + token;
    }

    //-------------------------------------------------------------------------
    class GatewayTokenTracker {
        /**
         * Pairs one fetched token with a count of authentication failures reported against it.
         */
        private final GatewayToken token;
        /**
         * Atomic because onAuthFailure increments it and isValid reads it without holding the
         * lock.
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

        private boolean isValid() {
            return errors.get() == 0
                && !token.isExpired(clock, tokenExpirationGracePeriodSeconds);
        }
        
        @Override
        public String toString() {
            return token + "[Errors:" + errors.get() + "]";
        }
    }

    //-------------------------------------------------------------------------
    Optional<GatewayTokenTracker> getTokenTracker() {
        // Returns the live field for inspecting the current tracker.
        return tracker;
    }

}
