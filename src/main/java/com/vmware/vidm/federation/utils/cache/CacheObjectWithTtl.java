package com.vmware.vidm.federation.utils.cache;

import com.google.common.base.Preconditions;

import java.time.Clock;
import java.time.Instant;
import java.util.Optional;

/**
 * This class wraps a serialized object with an optional expiry time. The underlying object must be
 * byte[] to allow serialization.
 * @property value stores the serialized object
 * @property expiresAt stores the timestamp at which the value expires
 */
class CacheObjectWithTtl {
    private Optional<Instant> expiresAt;
    private byte[] value;
    private final Clock clock;

    /**
     * No expiry is set, so hasExpired() always returns false for this entry.
     */
    public CacheObjectWithTtl(byte[] value, Clock clock) {
        this.value = value;
        this.clock = clock;
        this.expiresAt = Optional.empty();
    }

    /**
     * @param value The value to be stored
     * @param ttlInMillis time-to-live in milliseconds
     */
    public CacheObjectWithTtl(byte[] value, Long ttlInMillis, Clock clock) {
        // A null ttlInMillis fails here with a NullPointerException from unboxing; a negative one
        // fails with IllegalArgumentException.
        Preconditions.checkArgument(ttlInMillis >= 0, "Illegal TTL value");
        this.clock = clock;
        this.value = value;
        this.expiresAt = Optional.of(clock.instant().plusMillis(ttlInMillis));
    }

    /**
     * Checks if time-to-live has expired
     */
    public Boolean hasExpired() {
        if (!this.expiresAt.isPresent()) {
            return false;
        }
        Instant now = clock.instant();
        // The check is strictly after, so at exactly expiresAt the entry is still live.
        return now.isAfter(this.expiresAt.get());
    }

    public byte[] getValue() {
        return value;
    }
}
