package com.vmware.vidm.audit.persist.cache;

import com.vmware.vidm.audit.statistics.AuditStatistician;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ObjectValueCache} holds short-lived cache for {@code id-name} (key-value) mapping used in generating
 * audit documents.<br>
 * <br>
 * Implementations of {@link AuditCacheAdapter} can be injected to back the
 * actual caching mechanism used by this class; it can be {@code Guava}, {@code Hazelcast} or even a combination
 * of these, etc.<br>
 */
public class ObjectValueCache {

    private static final Logger logger = LoggerFactory.getLogger(ObjectValueCache.class);

    private final AuditCacheAdapter adapter;
    private final AuditStatistician statistician;

    public ObjectValueCache(@Nonnull final AuditCacheAdapter adapter, @Nonnull final AuditStatistician statistician) {
        this.adapter = adapter;
        this.statistician = statistician;
    }

    /**
     * Adds a key-value pair to this cache.<br>
     * <br>
     * Overwrites the existing value, if any.<br>
     *
     * @param key   The reference key
     * @param value The object {@link ObjectValue}
     * @return Returns the value itself
     */
    public ObjectValue put(@Nonnull final ObjectKey key, @Nullable final ObjectValue value) {
        // Stats and trace are recorded only when the adapter reports the write as accepted, but
        // the value is returned either way.
        final boolean isSuccess = adapter.put(key, value);
        if (isSuccess) {
            statistician.incrementCachePuts();
            trace(() -> new StringBuilder(" PUT  : ").append(key).append(' ').append(value).toString());
        }
        return value;
    }

    /**
     * Merges the specified value into the cache for the specified key.<br>
     * <br>
     * Potentially overrides existing value for all <b>nonnull</b> property-value, if any.
     *
     * @param key   The key to which specified value will be mapped
     * @param value The object {@link ObjectValue}
     * @return Returns the cached value
     */
    public ObjectValue merge(@Nonnull final ObjectKey key, @Nullable final ObjectValue value) {
        // Field-by-field merging happens only for a local cache; any other adapter falls through
        // to a plain put that replaces the whole value.
        if (adapter.isLocalCache()) {
            final Optional<ObjectValue> existingValue = adapter.get(key);
            if (existingValue.isPresent()) {
                // A null incoming value keeps the existing entry untouched, with no write and no
                // put count.
                if (value != null) {
                    // Each incoming field wins when nonnull, otherwise the cached one is kept:
                    // incoming (null, 7) over cached ("admins", 3) stores ("admins", 7).
                    return put(key, new ObjectValue(nonnull(value.getName(), existingValue.get().getName()),
                            nonnull(value.getOrgId(), existingValue.get().getOrgId())));
                }
                else {
                    return existingValue.get();
                }
            }
        }
        // Reached on a cache miss or a non-local adapter, so a null value here is passed on to the
        // adapter as is.
        return put(key, value);
    }

    /**
     * Returns the value to which the specified key is mapped.<br>
     * <br>
     * If the return of this method is null, then {@link ObjectValueCache} does not contain
     * a mapping for the key.<br>
     *
     * @param key The key the value is associated with
     * @return Returns the object {@link ObjectValue}, or null
     */
    public ObjectValue get(final ObjectKey key) {
        // Every lookup counts as exactly one hit or one miss.
        final Optional<ObjectValue> value = adapter.get(key);
        if (value.isPresent()) {
            statistician.incrementCacheHits();
            trace(() -> new StringBuilder(" HIT  : ").append(key).append(' ').append(value.get()).toString());
        }
        else {
            statistician.incrementCacheMisses();
            trace(() -> new StringBuilder(" MISS : ").append(key).toString());
        }
        return value.orElse(null);
    }

    /**
     * Implementations of this interface should defined appropriate adapter methods to allow using a
     * cache mechanism such as {@code Guava} or {@code Hazelcast}, etc.<br>
     * <br>
     * Implementations should be made available to {@link ObjectValueCache} as Bean.<br>
     */
    public interface AuditCacheAdapter {

        boolean isLocalCache();

        Optional<ObjectValue> get(ObjectKey key);

        boolean put(ObjectKey key, ObjectValue value);
    }

    private void trace(final Supplier<String> supplier) {
        // The message is only built when trace logging is on, so untraced calls pay nothing for
        // string building.
        if (logger.isTraceEnabled()) {
            logger.trace(supplier.get());
        }
    }

    /**
     * Returns first unless it is null; if both are null the result is null.
     */
    private <T> T nonnull(final T first, final T second) {
        if (first != null) {
            return first;
        }
        return second;
    }
}
