/*
 * Supplies tracing configuration asynchronously by asking the global-config operations for the
 * "traceUseCaseConfig" entry, typed as TraceConfig. If the lookup fails or yields null, it falls
 * back to a fresh TraceConfig whose only set field turns tracing on.
 */
package com.vmware.vidm.common.gateway.mesh;

import com.vmware.vidm.common.gateway.mesh.operations.GlobalConfigStopGapOperations;
import com.vmware.vidm.common.tracing.config.TraceConfig;
import com.vmware.vidm.common.tracing.config.provider.TraceConfigProvider;

import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default trace config provider that gets trace configs from gateway.
 */
@ParametersAreNonnullByDefault
public class DefaultTraceConfigProvider implements TraceConfigProvider {
    private static final Logger log = LoggerFactory.getLogger(DefaultTraceConfigProvider.class);
    private static final boolean TRACE_ENABLED = true;
    private GlobalConfigStopGapOperations globalConfigStopGapOperations;
    /**
     * Package-visible name of the global config entry that is read for tracing.
     */
    static final String TRACE_USE_CASE_CONFIGURATION = "traceUseCaseConfig";

    public DefaultTraceConfigProvider(
            GlobalConfigStopGapOperations globalConfigStopGapOperations) {
        this.globalConfigStopGapOperations = globalConfigStopGapOperations;
    }

    @Override
    public CompletableFuture<TraceConfig> getConfigurationAsync() {
        // exceptionally comes before thenApply so that a failed lookup is logged and turned into
        // null, and the next stage then maps that null to the default. A lookup failure therefore
        // never fails the returned future.
        return globalConfigStopGapOperations.getGlobalConfigAsync(TRACE_USE_CASE_CONFIGURATION, TraceConfig.class)
                .exceptionally(t -> {
                    log.error("Not able to obtain configuration from gateway for " + TRACE_USE_CASE_CONFIGURATION, t);
                    return null;
                })
                .thenApply(traceConfig -> traceConfig == null ? createDefaultTraceConfig() : traceConfig);
    }

    /**
     * Only the enabled flag is set here; every other field keeps what the TraceConfig constructor
     * gives it.
     */
    private TraceConfig createDefaultTraceConfig() {
        TraceConfig traceConfig = new TraceConfig();
        traceConfig.setEnabled(TRACE_ENABLED);
        return traceConfig;
    }
}
