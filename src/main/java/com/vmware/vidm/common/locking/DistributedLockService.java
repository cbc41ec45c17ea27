package com.vmware.vidm.common.locking;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/***
 * Distributed Lock Service  
 * Allows to use locking mechanism to synchronized concurrent operations using persistence layer as mutex 
 *
 */
public interface DistributedLockService {

    /***
     * Acquire distributed lock
     * 
     * @param id lock name 
     * @param owner lock owner
     * @param expiration lock expiration duration
     * @return acquired lock if lock has been acquired otherwise empty optional object
     */
    CompletableFuture<Optional<DistributedLock>> acquire(final String id, final String owner, final Duration expiration);

    /**
     * Returns lock information by an id
     * @param id lock name
     * @return lock information if one exists in persistence 
     */
    CompletableFuture<Optional<DistributedLockState>> getState(final String id);

    /**
     * Gets lock keeper for the given lock id and owner
     * 
     * @param id lock keeper name
     * @param instance lock keeper instance name
     * @param extensionIntervalSupplier the provider of information on a duration of extension
     * @return distributed lock keeper
     */
    DistributedLockKeeper getLockKeeper(final String id, final String instance, final Supplier<Duration> extensionIntervalSupplier);

    /**
     * Gets lock keeper for the given lock id 
     * this method will generate an instance name using available API
     * 
     * @param id lock keeper name
     * @param extensionIntervalSupplier the provider of information on a duration of extension
     * @return distributed lock keeper
     */
    DistributedLockKeeper getLockKeeper(final String id, final Supplier<Duration> extensionIntervalSupplier);
}
