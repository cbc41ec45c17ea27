/*
 * Keeps an in-memory copy of one calculator type's configuration and refreshes it in a loop that
 * reschedules itself. init starts the loop. Each refresh loads the configuration from the service,
 * logs when it differs from the cached copy, and stores it. A failed load is logged and leaves the
 * previous copy in place. When a refresh completes, the next one is queued on the delayed
 * executor, until destroy sets a flag that ends the loop. Every getter reads the copy held at the
 * moment of the call.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.CalculatorType;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculatorConfigurationDb;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.DelayedExecutor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedCalculatorConfiguration
        implements CalculatorConfiguration, CalculatorComponent {
    private static final Logger log = LoggerFactory.getLogger(CachedCalculatorConfiguration.class);
    private final CalculatorConfigurationService service;
    private final DelayedExecutor delayedExecutor;
    /**
     * Starts with a default CalculatorConfigurationDb so the getters return values before the
     * first successful load.
     */
    private final AtomicReference<CalculatorConfiguration> cached = new AtomicReference<>(new CalculatorConfigurationDb());
    /**
     * Volatile so that a destroy call from one thread is seen by the refresh loop running on
     * executor threads.
     */
    private volatile boolean destroyed = false;

    public CachedCalculatorConfiguration(
            final CalculatorConfigurationService service,
            final DelayedExecutor delayedExecutor
    ) {
        this.service = service;
        this.delayedExecutor = delayedExecutor;
    }

    /**
     * Must be called for the cache to ever refresh. It returns this so it can be chained after the
     * constructor.
     */
    public CachedCalculatorConfiguration init() {
        this.keepRefreshing();
        log.info("Periodic refresh started - {}", service.getType());
        return this;
    }

    public void destroy() {
        // Does not cancel a refresh that is already queued. That refresh returns at once, and the
        // loop then stops in keepRefreshing.
        destroyed = true;
    }

    private void keepRefreshing() {
        // whenComplete runs on success and on failure, so a single failed load does not stop the
        // loop.
        this.refresh().whenComplete((ignoredResult, ignoredException) -> {
            if (destroyed) {
                log.info("Periodic refresh stopped");
            } else {
                // schedule the next refresh through the delayed executor
                CompletableFutures.runAsync(this::keepRefreshing, delayedExecutor);
            }
        });
    }

    @Override
    public CalculatorType getType() {
        return service.getType();
    }

    public CompletableFuture<CachedCalculatorConfiguration> refresh() {
        if (destroyed) {
            log.debug("Skipping refresh since destroy was called");
            return CompletableFuture.completedFuture(this);
        } else {
            log.trace("Refreshing cached configuration - {}", service.getType());
            return service.get()
                    .thenAccept(configuration -> {
                        // The equals check only controls logging; the loaded configuration is
                        // stored either way.
                        if (!configuration.equals(getCachedValue())) {
                            log.info("Configuration changed {} - {}",
                                    service.getType(),
                                    ToStringBuilder.reflectionToString(configuration, ToStringStyle.NO_CLASS_NAME_STYLE));
                        }
                        cached.set(configuration);
                    })
                    .exceptionally(exception -> {
                        // Returning null here completes the refresh normally and keeps the
                        // previous cached configuration.
                        log.warn("Failed to load calculator configuration, will retry later [Type: {}] - ",
                                service.getType(), exception);
                        return null;
                    })
                    .thenApply(ignored -> this);
        }
    }

    public CalculatorConfiguration getCachedValue() {
        return cached.get();
    }

    @Override
    public boolean isEnabled() {
        // Each getter reads the current snapshot separately, so two calls made around a refresh
        // can return values from different configurations.
        return cached.get().isEnabled();
    }

    @Override
    public Duration getProducerFrequency() {
        return getCachedValue().getProducerFrequency();
    }

    @Override
    public Duration getExpiredStateTransitionDelay() {
        return getCachedValue().getExpiredStateTransitionDelay();
    }

    @Override
    public int getCapacity() {
        return getCachedValue().getCapacity();
    }

    @Override
    public Duration getHeartbeatFrequency() {
        return getCachedValue().getHeartbeatFrequency();
    }

    @Override
    public Duration getInQueueMessageExpiration() {
        return getCachedValue().getInQueueMessageExpiration();
    }

    @Override
    public int getInQueueJobsLimit() {
        return getCachedValue().getInQueueJobsLimit();
    }

    @Override
    public Duration getMaxLastProcessedTimeThreshold() {
        return getCachedValue().getMaxLastProcessedTimeThreshold();
    }

    @Override
    public Duration getDriftTime() {
        return getCachedValue().getDriftTime();
    }

    @Override
    public Map<String, String> getConfiguration() {
        return getCachedValue().getConfiguration();
    }

    @Override
    public Duration getWaitIntervalForSuccessWithErrors() {
        return getCachedValue().getWaitIntervalForSuccessWithErrors();
    }

    @Override
    public Duration getDelayedJobThreshold() {
        return getCachedValue().getDelayedJobThreshold();
    }

    @Override
    public Duration getLongRunningJobThreshold() {
        return getCachedValue().getLongRunningJobThreshold();
    }
}
