/*
 * Declares a source that delivers a TraceConfig asynchronously through a CompletableFuture.
 */
package com.vmware.vidm.common.tracing.config.provider;

import com.vmware.vidm.common.tracing.config.TraceConfig;

import java.util.concurrent.CompletableFuture;

public interface TraceConfigProvider {
   CompletableFuture<TraceConfig> getConfigurationAsync();
}
