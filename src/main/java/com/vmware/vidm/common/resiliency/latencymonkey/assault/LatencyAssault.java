/*
 * Static helpers that decide whether to inject latency and how much, then apply it either by
 * sleeping or through a delayed executor. Each shouldAttack method needs a non-null config with
 * the master switch and its own watcher switch on, and then rolls against the attack percentage.
 * Callers such as PersistWatcherAspect then draw the delay with getLatencyDelay.
 */
package com.vmware.vidm.common.resiliency.latencymonkey.assault;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.resiliency.config.LatencyMonkeyConfig;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomUtils;

public class LatencyAssault {

    /**
     * Sleeps the calling thread; a delay of zero or less returns at once. An interrupt ends the
     * sleep early and stays set on the thread.
     */
    public static void doBlockingAttack(final long latencyDelay) {
        if (latencyDelay > 0) {
            try {
                Thread.sleep(latencyDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static DelayedExecutor getDelayedExecutor(long latencyDelay, ContextPassingExecutor executor) {
        // The delay is read as milliseconds, matching the values getLatencyDelay produces.
        return new DelayedExecutor(latencyDelay, TimeUnit.MILLISECONDS, executor);
    }

    public static boolean shouldAttackRest(@Nullable final LatencyMonkeyConfig latencyMonkeyConfig) {
        return latencyMonkeyConfig != null &&
                latencyMonkeyConfig.isEnabled() &&
                latencyMonkeyConfig.isRestWatcherEnabled() &&
                shouldAttackThisTime(latencyMonkeyConfig);
    }

    public static boolean shouldAttackPersist(@Nullable final LatencyMonkeyConfig latencyMonkeyConfig) {
        return latencyMonkeyConfig != null &&
                latencyMonkeyConfig.isEnabled() &&
                latencyMonkeyConfig.isPersistenceWatcherEnabled() &&
                shouldAttackThisTime(latencyMonkeyConfig);
    }

    public static boolean shouldAttackHttpClient(@Nullable final LatencyMonkeyConfig latencyMonkeyConfig) {
        return latencyMonkeyConfig != null &&
                latencyMonkeyConfig.isEnabled() &&
                latencyMonkeyConfig.isOutboundWatcherEnabled() &&
                shouldAttackThisTime(latencyMonkeyConfig);
    }

    public static long getLatencyDelay(@Nonnull final LatencyMonkeyConfig latencyMonkeyConfig) {
        // Draws from min inclusive to max exclusive, so min 100 and max 500 give 100 to 499 ms. If
        // min equals max the result is always min. If min is above max or a bound is negative,
        // RandomUtils throws.
        return RandomUtils.nextInt(latencyMonkeyConfig.getLatencyRangeMin(), latencyMonkeyConfig.getLatencyRangeMax());
    }

    private static boolean shouldAttackThisTime(@Nonnull final LatencyMonkeyConfig latencyMonkeyConfig) {
        // At 100 or more the roll is skipped. Otherwise the draw runs from 1 to 99, so a
        // percentage of 30 attacks on draws 1 through 30, and a percentage of 0 or less never
        // attacks.
        return latencyMonkeyConfig.getAttackPercentage() >= 100 ||
                RandomUtils.nextInt(1, 100) <= latencyMonkeyConfig.getAttackPercentage();
    }
}
