/*
 * Keeps one Statistics per thread in a ThreadLocal, and AuditStatistician adds to it alongside its
 * shared counters. get never returns null, because it creates a zeroed instance on first use.
 */
package com.vmware.vidm.audit.statistics;

import com.vmware.vidm.audit.statistics.AuditStatistician.Statistics;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * Provides synchronisation bounded scope for AuditEvent statistics
 */
public class AuditStatisticsContext {

    private static final ThreadLocal<Statistics> STATISTICS_HOLDER = new ThreadLocal<>();

    /**
     * Null is allowed and empties the slot, so the next get starts a fresh, zeroed Statistics.
     */
    public static Statistics set(@Nullable Statistics statistics) {
        STATISTICS_HOLDER.set(statistics);
        return statistics;
    }

    @Nonnull
    public static Statistics get() {
        Statistics statistics = STATISTICS_HOLDER.get();
        if (statistics == null) {
            return reset();
        }
        return statistics;
    }

    public static Statistics reset() {
        set(new Statistics());
        return get();
    }

    /**
     * Removes the entry for the calling thread only; AuditStatistician.shutdown calls it.
     */
    static void clear() {
        STATISTICS_HOLDER.remove();
    }
}
