package com.vmware.vidm.common.locking;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/***
 * An interface representing distributed lock
 *
 */
public interface DistributedLock extends DistributedLockState {

    /***
     * Check whether lock is still acquired by the owner
     * @return future result to check whether lock is acquired or not
     */
    CompletableFuture<Boolean> isValid();

    /***
     * Extend the lock 
     * @param extension extension period
     * @return future result indicating whether lock has been extended
     */
    CompletableFuture<Boolean> extend(final Duration extension);

    /***
     * Release the lock
     * @return  future indicating whether lock has been released
     */
    CompletableFuture<Boolean> release();
}
