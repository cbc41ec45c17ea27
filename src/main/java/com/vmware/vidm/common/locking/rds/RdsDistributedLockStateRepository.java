/*
 * Conditional UPDATE queries that let each instance take, extend or free a lock row in a single
 * statement. Transactional on the interface applies to every method, so each update commits on its
 * own, and Modifying makes each one return its affected-row count.
 */
package com.vmware.vidm.common.locking.rds;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository with atomic operations with {@link RdsDistributedLockState} rows
 *
 */
@Repository
@Transactional
public interface RdsDistributedLockStateRepository extends CrudRepository<RdsDistributedLockState, String> {

    /**
     * Succeeds when the row is free (no key or no expiry), when it is held under the same key, or
     * when its lease expired before now; otherwise it matches nothing and returns 0.
     */
    @Modifying
    @Query("UPDATE RdsDistributedLockState SET key=:key, instance=:instance, timestamp=:now, expirationTime=:expirationTime WHERE id=:id AND (key IS NULL OR key=:key OR expirationTime IS NULL OR expirationTime<:now)")
    int lock(
            @Param("id") final String id,
            @Param("now") final LocalDateTime now,
            @Param("expirationTime") final LocalDateTime expirationTime,
            @Param("key") final String key,
            @Param("instance") final String instance
    );

    /**
     * Clears the lease only when the caller presents the current key, whatever the expiry, and
     * records the release time.
     */
    @Modifying
    @Query("UPDATE RdsDistributedLockState SET key=NULL, instance=NULL, expirationTime=NULL, timestamp=:now WHERE id=:id AND key=:key")
    int release(
            @Param("id") final String id,
            @Param("key") final String key,
            @Param("now") final LocalDateTime now
    );
}
