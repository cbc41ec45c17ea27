/*
 * Produces latency-injecting clients by wrapping each client from an underlying provider in a
 * SimianHttpClient. All of these clients share one latency configuration provider. Shutdown and
 * the localhost host-header override are delegated unchanged.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SimianHttpClientProvider implements HttpClientProvider {

    private final LatencyMonkeyConfigProvider latencyMonkeyConfigProvider;
    private final HttpClientProvider httpClientProvider;

    public SimianHttpClientProvider(final LatencyMonkeyConfigProvider latencyMonkeyConfigProvider) {
        // Without an explicit delegate, clients come from a new VertxHttpClientProvider.
        this(latencyMonkeyConfigProvider, new VertxHttpClientProvider());
    }

    public SimianHttpClientProvider(final LatencyMonkeyConfigProvider latencyMonkeyConfigProvider,
            final HttpClientProvider httpClientProvider) {
        this.latencyMonkeyConfigProvider = latencyMonkeyConfigProvider;
        this.httpClientProvider = httpClientProvider;
    }

    @Override
    public SimianHttpClient provide() {
        return new SimianHttpClient(httpClientProvider.provide(), latencyMonkeyConfigProvider);
    }

    @Override
    public SimianHttpClient provide(final Object clientConfig) {
        // The config object is passed to the delegate as-is; the wrapper itself takes only the
        // latency provider.
        return new SimianHttpClient(httpClientProvider.provide(clientConfig), latencyMonkeyConfigProvider);
    }

    @Override
    public void shutdown() {
        // Only the delegate provider is shut down; wrapped clients are closed through their own
        // close method.
        httpClientProvider.shutdown();
    }

    @Override
    public String getHostHeaderOverrideForLocalhost() {
        return httpClientProvider.getHostHeaderOverrideForLocalhost();
    }
}
