/*
 * Exposes a lock's id, optional owner and expiration, and timestamp; DistributedLock extends it
 * with operations.
 */
package com.vmware.vidm.common.locking;

import java.time.LocalDateTime;
import java.util.Optional;

public interface DistributedLockState {
    
    String getId();

    Optional<String> getOwner();

    Optional<LocalDateTime> getExpirationTime();

    LocalDateTime getTimestamp();
}
