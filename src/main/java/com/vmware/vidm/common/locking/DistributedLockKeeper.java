package com.vmware.vidm.common.locking;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * DistributedLock Keeper
 * 
 * Keeps a distributed lock in persistence store and periodicall extend it
 *
 */
public class DistributedLockKeeper {

    private static final Logger log = LoggerFactory.getLogger(DistributedLockKeeper.class);

    /* default fault tolerance factor. lock is set to expire in extensionInterval * faultToleranceFactor */
    public static final int DEFAULT_FAULT_TOLERANCE_FACTOR = 5;

    private final String id;
    private final String instance;
    private final Supplier<Duration> extensionIntervalSupplier;
    private final DistributedLockService lockService;
    private final ContextPassingExecutor executor;
    private volatile Optional<DistributedLock> lock = Optional.empty();
    /**
     * Lock expiry is extension interval times this factor, and extension happens every interval.
     * With the default 5 and a 10 s interval, each extension asks for 50 s, so several extension
     * rounds can fail before the lock lapses.
     */
    private int faultToleranceFactor = DEFAULT_FAULT_TOLERANCE_FACTOR;

    public DistributedLockKeeper(
            final String id, 
            final String instance, 
            final Supplier<Duration> extensionIntervalSupplier, 
            final DistributedLockService lockService, 
            final ContextPassingExecutor executor) {

        this.id = id;
        this.instance = instance;
        this.extensionIntervalSupplier = extensionIntervalSupplier;
        this.lockService = lockService;
        this.executor = executor;
    }

    /**
     * Set fault tolerance factor
     * This is the factor that define how long keeper can afford skipping lock extension before lost the lock
     * if set to lock will be extended by time interval extensionInterval * faulToleranceFactor every 
     * extensionInterval duration
     * 
     * @param faultToleranceFactor integer factor must be minimum of 2
     * @return Distributed lock keeper instance with factor set
     */
    public DistributedLockKeeper withFaultToleranceFactor(final int faultToleranceFactor) {
        // A factor of 1 would make the lock expire just as the next extension is due, leaving no
        // margin.
        if (faultToleranceFactor <= 1) {
            throw new IllegalArgumentException("Fault tolerance factor must be minimum of 2");
        }
        this.faultToleranceFactor = faultToleranceFactor;
        return this;
    }

    /***
     * Checks whether keeper has already acquired the lock in the given persistence
     * @return completable future that indicates whether lock is acquired or not
     */
    public CompletableFuture<Boolean> isLockAcquired() {
        // Validity is asked of the lock itself rather than inferred from the cached field.
        return lock
                .map(DistributedLock::isValid)
                .orElseGet(() -> CompletableFuture.completedFuture(false));
    }

    /***
     * Releases the acquired lock 
     * 
     * @return completable future indicating whether lock has been released
     */
    public CompletableFuture<Boolean> release() {
        // With no lock held there is nothing to release, so this reports success.
        return lock
                .map(DistributedLock::release)
                .orElseGet(() -> CompletableFuture.completedFuture(true));
    }

    /***
     * Executes the provided supplier within the scope of this distributed lock
     * 
     * @param <T> the type of resulting value
     * @param function the function to be executed
     * @return Optional.empty if lock cannot be acquired, otherwise value returned by the provided function
     */
    public <T> CompletableFuture<Optional<T>> executeInSync(final Supplier<CompletableFuture<T>> function) {
        return acquireLock()
            .thenCompose(isAcquired -> {
                log.debug("Synchronized execution [LockId: {}, Locked: {}]  ", id, isAcquired);
                if (isAcquired) {
                    // A null result also becomes Optional.empty, so callers cannot tell it from a
                    // lock that was not acquired.
                    return function.get().thenApply(Optional::ofNullable);
                }
                else  {
                    return CompletableFuture.completedFuture(Optional.empty());
                }
            });
    }

    private CompletableFuture<Boolean> acquireLock() {
        // Read the field once so the validity check and the returned lock are the same object,
        // even if the extension loop clears the field meanwhile.
        Optional<DistributedLock> currentLock = lock;
        return currentLock
            .map(DistributedLock::isValid)
            .orElseGet(() -> CompletableFuture.completedFuture(false))
            .thenCompose(isCurrentLockValid -> {
                if (isCurrentLockValid) {
                    // A still-valid lock is reused: no new acquire and no second extension loop.
                    return CompletableFuture.completedFuture(currentLock);
                }
                else {
                    // The supplier is read on every call, so a changed interval affects the next
                    // expiration requested.
                    return lockService
                        .acquire(id, instance, extensionIntervalSupplier.get().multipliedBy(faultToleranceFactor))
                        .thenApply(optionalAcquiredLock -> {
                            
                            if (log.isDebugEnabled()) {
                                log.debug(
                                        "Lock acquired successully [LockId: {}, Expiration: {}]  ", 
                                        optionalAcquiredLock.map(DistributedLockState::getId).orElse(null),
                                        optionalAcquiredLock.map(DistributedLockState::getExpirationTime).orElse(null));
                            }

                            // The extension period is fixed here at acquisition time; later
                            // supplier changes alter the extension length but not how often it
                            // runs.
                            return keepLock(
                                    optionalAcquiredLock,
                                    new DelayedExecutor(extensionIntervalSupplier.get().toMillis(), TimeUnit.MILLISECONDS, executor));
                        });
                }
            })
            .thenApply(optionalLock -> optionalLock.isPresent());
    }

    /**
     * Caches an acquired lock and schedules one extension after the delay; each round that finds
     * the lock valid schedules the next. An empty result leaves the field unchanged.
     */
    private Optional<DistributedLock> keepLock(
            final Optional<DistributedLock> optionalAcquiredLock, 
            final DelayedExecutor delayedExecutor) {
        
        optionalAcquiredLock.ifPresent(acquiredLock -> {
            synchronized (this) {
                lock = optionalAcquiredLock;
            }

            CompletableFutures
                .supplyAsync(() -> 
                    acquiredLock
                        .extend(extensionIntervalSupplier.get().multipliedBy(faultToleranceFactor))
                        .thenCompose(isLockExtensionSucceeded -> {

                            if (log.isDebugEnabled()) {
                                log.debug(
                                        "Lock extended [LockId: {}, Expiration: {}, Success: {}]  ", 
                                        optionalAcquiredLock.map(DistributedLockState::getId).orElse(null),
                                        optionalAcquiredLock.map(DistributedLockState::getExpirationTime).orElse(null),
                                        isLockExtensionSucceeded);
                            }

                            if (isLockExtensionSucceeded) {
                                return CompletableFuture.completedFuture(true);
                            }
                            else {
                                // A failed extension alone does not drop the lock; it is kept if
                                // the lock still reports itself valid.
                                return acquiredLock.isValid();
                            }
                        })
                        .exceptionally(e -> {
                            log.warn("Lock extension round did not complete [LockId: {}]  ", id, e);
                            return true;
                        })
                        .thenAccept(isAcquredLockValid -> {
                            synchronized (this) {
                                if (lock != optionalAcquiredLock) {
                                    return;
                                }
                                if (isAcquredLockValid) {
                                    keepLock(optionalAcquiredLock, delayedExecutor);
                                }
                                else {
                                    // Clearing the field makes the next acquireLock call request a new
                                    // lock.
                                    lock = Optional.empty();
                                }
                            }
                        }), delayedExecutor);
        });
        return optionalAcquiredLock;
    }

    /**
     * Reflects only the cached field; validity is not checked.
     */
    boolean isLockPresent() {
        return lock.isPresent();
    }
}
