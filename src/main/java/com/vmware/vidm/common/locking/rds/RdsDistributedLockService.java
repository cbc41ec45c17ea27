/*
 * Implements a lease-style lock in which each lock id maps to one database row holding the owning
 * instance, a random token, an expiry time and a last-change timestamp. Every public operation
 * runs as a task on the supplied executor and returns a future, so the blocking repository calls
 * stay off the caller's thread. acquire reads or creates the row, gives up when another instance
 * holds an unexpired lease, and otherwise asks the repository for a conditional update. The
 * returned handle shares that same in-memory row object, so extend and release reuse its token and
 * change it in place.
 */
package com.vmware.vidm.common.locking.rds;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.locking.DistributedLock;
import com.vmware.vidm.common.locking.DistributedLockKeeper;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.locking.DistributedLockState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distributed lock service that keeps lock state in a database table accessed through
 * {@link RdsDistributedLockStateRepository}.
 */
public class RdsDistributedLockService implements DistributedLockService {
    private static final Logger log = LoggerFactory.getLogger(RdsDistributedLockService.class);

    /**
     * Source of "now" for every lease calculation; the public constructor uses UTC, and the
     * protected one lets tests fix the time.
     */
    private final Clock clock;
    private final ContextPassingExecutor executor;
    private final RdsDistributedLockStateRepository repository;

    public RdsDistributedLockService(
        final RdsDistributedLockStateRepository repository,
        final ContextPassingExecutor executor) {
        this(Clock.systemUTC(), repository, executor);
    }

    protected RdsDistributedLockService(
        final Clock clock,
        final RdsDistributedLockStateRepository repository,
        final ContextPassingExecutor executor) {
        this.clock = clock;
        this.executor = executor;
        this.repository = repository;
    }


    @Override
    public CompletableFuture<Optional<DistributedLock>> acquire(final String id, final String instance, final Duration duration) {
        // This read-then-update pair is not atomic on its own; when two different instances both
        // pass the check, the conditional UPDATE in lock lets only one of them get an update count
        // of 1.
        return CompletableFutures.supplyAsync(() -> {
            RdsDistributedLockState state = getOrCreate(id);
            // The holder's own instance is let through, so re-acquiring extends the lease and
            // keeps the stored token instead of failing.
            if (isLocked(state) && !isCurrentInstance(state, instance)) {
                log.debug("DistributedLock is already acquired by other instances : {}", state);
                return Optional.empty();
            }

            // false marks this as a first acquisition; the flag only changes the log text.
            if (lock(state, instance, duration, false)) {
                log.info("DistributedLock acquired: {}", state);
                return Optional.of(new DistributedLockImpl(state, instance));
            }

            return Optional.empty();
        }, executor);
    }

    @Override
    public DistributedLockKeeper getLockKeeper(final String id, final String instance, final Supplier<Duration> extensionIntervalSupplier) {
        return new DistributedLockKeeper(id, instance, extensionIntervalSupplier, this, executor);
    }

    @Override
    public DistributedLockKeeper getLockKeeper(final String id, final Supplier<Duration> extensionIntervalSupplier) {
        // The instance name comes from the local host name and is null if that lookup fails.
        return new DistributedLockKeeper(id, getInstanceName(), extensionIntervalSupplier, this, executor);
    }

    @Override
    public CompletableFuture<Optional<DistributedLockState>> getState(String id) {
        // Returns a snapshot of an existing row and never creates one, so an unknown id gives an
        // empty Optional.
        return CompletableFutures.supplyAsync(() -> repository.findById(id)
            .map((found) -> new DistributedLockStateImpl(found)), executor);
    }

    private RdsDistributedLockState getOrCreate(final String id) {
        try {
            // A fresh row has only its id set, with key and expiry null, so the lock query's "key
            // IS NULL" branch lets the first caller take it.
            return repository.findById(id).orElseGet(() -> repository.save(new RdsDistributedLockState().withId(id)));
        } catch (RuntimeException e) {
            log.error("Failed to get/create lock: {}", id);

            // The repository error is swallowed and an unsaved object is returned, so acquire
            // still runs the conditional update, which alone decides the outcome.
            return new RdsDistributedLockState().withId(id);
        }
    }

    /*
     * Acquires or extends the lock row; on failure the in-memory state is cleared.
     */
    private boolean lock(final RdsDistributedLockState state, String instance, final Duration duration, boolean isExtension) {
        LocalDateTime now = LocalDateTime.now(clock);
        // Example: now 10:00:00 with a 30 s duration gives an expiry of 10:00:30; on an extension
        // the new expiry counts from now, not from the old expiry.
        LocalDateTime expirationTime = now.plus(duration);
        // The stored token is reused only when this instance already owns the row, which satisfies
        // the query's "key=:key" branch; anyone else gets a new UUID.
        String token = Optional.ofNullable(state.getKey())
            .filter(v -> isCurrentInstance(state, instance))
            .orElseGet(() -> UUID.randomUUID().toString());

        try {
            int updates = repository.lock(state.getId(), now, expirationTime, token, instance);

            // id is the primary key, so a count of 1 means this call wrote the row and 0 means its
            // condition rejected the change.
            if (updates == 1) {
                state.withInstance(instance)
                    .withKey(token)
                    .withExpirationTime(expirationTime)
                    .withTimestamp(now);

                log.debug("Locked [Duration: {}, isExtension: {}] - {}", duration, isExtension, state);
                return true;
            }
        } catch (RuntimeException e) {
            log.warn("Error while locking (Duration: {}) - {}", duration, state, e);
        }

        // Reached on zero updates or an exception; clearing the in-memory lease makes isValid
        // report false and makes release return early.
        log.debug("Extension failed (Duration: {}) - {}", duration, state);
        state.withInstance(null)
            .withKey(null)
            .withExpirationTime(null);

        return false;
    }

    private boolean release(final RdsDistributedLockState state) {
        // When the in-memory copy holds no lease, there is nothing to release and the database is
        // not touched.
        if (state.getKey() == null || state.getInstance() == null || state.getExpirationTime() == null) {
            return false;
        }

        LocalDateTime now = LocalDateTime.now(clock);

        try {
            // The match is on the token only, not on expiry, so a holder whose lease has run out
            // can still release it as long as no one has locked the row again with a new token.
            int updates = repository.release(state.getId(), state.getKey(), now);
            if (updates == 1) {
                state.withInstance(null)
                    .withKey(null)
                    .withExpirationTime(null)
                    .withTimestamp(now);

                log.debug("Released - {}", state);
                return true;
            }
        } catch (RuntimeException e) {
            log.warn("Error while releasing - {}", state, e);
        }

        log.debug("Release failed - {}", state);

        return false;
    }


    /**
     * Read-only view that reads the shared entity on every call, so it reflects changes made later
     * by extend or release.
     */
    private class DistributedLockStateImpl implements DistributedLockState {
        protected final RdsDistributedLockState state;

        private DistributedLockStateImpl(RdsDistributedLockState state) {
            this.state = state;
        }

        @Override
        public String getId() {
            return state.getId();
        }

        @Override
        public Optional<String> getOwner() {
            return Optional.ofNullable(state.getInstance());
        }

        @Override
        public Optional<LocalDateTime> getExpirationTime() {
            return Optional.ofNullable(state.getExpirationTime());
        }

        @Override
        public LocalDateTime getTimestamp() {
            return state.getTimestamp();
        }
    }

    /**
     * Handle returned by acquire; it carries the instance name so that extend can reuse the token.
     */
    private class DistributedLockImpl extends DistributedLockStateImpl implements DistributedLock {
        private final String instance;

        private DistributedLockImpl(RdsDistributedLockState state, String instance) {
            super(state);
            this.instance = instance;
        }

        @Override
        public CompletableFuture<Boolean> extend(final Duration duration) {
            return CompletableFutures.supplyAsync(() -> lock(state, instance, duration, true), executor);
        }

        @Override
        public CompletableFuture<Boolean> release() {
            return CompletableFutures.supplyAsync(() -> RdsDistributedLockService.this.release(state), executor);
        }

        @Override
        public CompletableFuture<Boolean> isValid() {

            // Checks only the in-memory copy against the clock; the repository is not queried.
            return CompletableFutures.supplyAsync(() -> isLocked(state), executor);
        }
    }

    private boolean isLocked(final RdsDistributedLockState state) {
        // Locked means a non-blank key and an expiry strictly after now; at 10:00:30 a lease that
        // expires at 10:00:30 already counts as free here.
        return StringUtils.isNotBlank(state.getKey())
            && Optional.ofNullable(state.getExpirationTime())
            .filter(LocalDateTime.now(clock)::isBefore)
            .isPresent();
    }

    private boolean isCurrentInstance(final RdsDistributedLockState state, String instance) {
        // Exact, case-sensitive match; a row with no stored owner never matches.
        return instance.equals(state.getInstance());
    }

    @VisibleForTesting
    protected String getInstanceName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.warn("unable to get instance name");
            return null;
        }
    }
}
