/*
 * Delays chosen HTTP requests to simulate latency for chaos testing. For each request,
 * getLatencyDelay asks the config provider whether a REST assault applies and, if so, for how
 * long. A positive delay hands binder.invoke to a delayed executor built around the handler's
 * executor. A zero delay runs it on that executor right away. The two package-private helpers let
 * tests supply a fixed delay or executor.
 */
package com.vmware.vidm.common.vertx.resiliency;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.resiliency.config.LatencyMonkeyConfig;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.common.resiliency.latencymonkey.assault.LatencyAssault;
import com.vmware.vidm.common.vertx.GenericHandler;
import com.vmware.vidm.common.vertx.binders.HandlerBinder;

import io.vertx.ext.web.RoutingContext;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler allows introducing latency into the system for chaos monkey testing.
 */
@ParametersAreNonnullByDefault
public class LatencyMonkeyHandler extends GenericHandler
{
    private static final Logger log = LoggerFactory.getLogger(LatencyMonkeyHandler.class);

    private LatencyMonkeyConfigProvider latencyMonkeyConfigProvider;

    public LatencyMonkeyHandler(HandlerBinder binder, LatencyMonkeyConfigProvider latencyMonkeyConfigProvider)
    {
        super(binder);
        this.latencyMonkeyConfigProvider = latencyMonkeyConfigProvider;
    }

    @Override
    public void doHandle(RoutingContext routingContext)
    {
        // The configuration is fetched again on every request, so a changed config applies from
        // the next request on.
        long latencyDelay = getLatencyDelay();
        if (latencyDelay > 0) {
            log.info("Adding {}ms latency for {}", latencyDelay, routingContext.normalisedPath());
            // Delay REST call by introducing latency in async executor thread pool
            getDelayedExecutor(latencyDelay)
                    .execute(() -> binder.invoke(routingContext));
        } else {
            // Proceed as normal
            executor.execute(() -> binder.invoke(routingContext));
        }
    }

    @VisibleForTesting
    DelayedExecutor getDelayedExecutor(long latencyDelay)
    {
        // The inherited executor is passed along with the delay, so the delayed call is built on
        // the same executor the undelayed path uses.
        return LatencyAssault.getDelayedExecutor(latencyDelay, executor);
    }

    /**
     * Get artificial latency. If latency is NOT to be applied, 0 is returned.
     */
    @VisibleForTesting
    long getLatencyDelay()
    {
        final LatencyMonkeyConfig latencyMonkeyConfig = latencyMonkeyConfigProvider.getConfiguration();
        // Zero means no latency; doHandle treats any value of zero or less as the normal path.
        return LatencyAssault.shouldAttackRest(latencyMonkeyConfig) ? LatencyAssault.getLatencyDelay(latencyMonkeyConfig) : 0;
    }
}
