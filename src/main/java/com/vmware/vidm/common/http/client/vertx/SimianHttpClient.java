/*
 * Decorates another HttpClient to inject artificial latency after the inner client's response
 * arrives. The latency configuration is read again for each response. When it is present, targets
 * the HTTP client and gives a positive delay, the response is released through a delayed executor.
 * Otherwise it completes at once. A failed inner future skips the delay, because thenComposeAsync
 * does not run its function on exceptional completion.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpException;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.common.resiliency.latencymonkey.assault.LatencyAssault;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class SimianHttpClient implements HttpClient {

    private static final Logger log = LoggerFactory.getLogger(SimianHttpClient.class);

    private final HttpClient httpClient;
    private final LatencyMonkeyConfigProvider latencyMonkeyConfigProvider;

    public SimianHttpClient(final HttpClient httpClient, final LatencyMonkeyConfigProvider latencyMonkeyConfigProvider) {
        this.httpClient = httpClient;
        this.latencyMonkeyConfigProvider = latencyMonkeyConfigProvider;
    }

    @Override
    public CompletableFuture<Response> execute(final Request request) throws HttpException {
        // The real request starts right away; any latency is added only after it completes.
        final CompletableFuture<Response> responseCompletableFuture = httpClient.execute(request);

        // Reading the configuration per response lets the delay be switched on, off or changed
        // without rebuilding the client.
        return responseCompletableFuture.thenComposeAsync(response -> Optional.ofNullable(latencyMonkeyConfigProvider.getConfiguration())
                .filter(LatencyAssault::shouldAttackHttpClient)
                .map(LatencyAssault::getLatencyDelay)
                .filter(value -> value > 0)
                .map(latency -> {
                    log.info("Adding artificial latency of {}ms - {}", latency, request.getUri());
                    // The response object is passed through unchanged; only the time at which it
                    // is delivered changes.
                    return CompletableFuture.supplyAsync(() -> response, LatencyAssault.getDelayedExecutor(latency, httpClient.getExecutor()));
                }).orElseGet(() -> CompletableFuture.completedFuture(response)),
        httpClient.getExecutor());
    }

    @Override
    public void close() {
        httpClient.close();
    }

    @Override
    public Request aRequest(final URI uri) {
        // Binding requests to this wrapper keeps their executions going through the latency step.
        return new RequestImpl(uri, this);
    }

    @Override
    public ContextPassingExecutor getExecutor() {
        return httpClient.getExecutor();
    }
}
