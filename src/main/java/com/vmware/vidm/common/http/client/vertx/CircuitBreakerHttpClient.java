/*
 * Wraps another HttpClient so that each request runs through a circuit breaker picked by a string
 * key, by default the request's host. execute first resolves the breaker on the inner client's
 * executor, then composes CircuitBreakers.executeWithBreaker around the inner client's execute
 * call. The configured failure decider and a fallback are passed in with it, and the fallback
 * turns a failure into a synthetic response carrying the configured status. Requests made by
 * aRequest are bound to this wrapper, so executing them goes back through the breaker path. close
 * shuts the inner client and then resets every breaker.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpException;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.resiliency.circuitbreaker.CircuitBreakerCollection;
import com.vmware.vidm.common.resiliency.circuitbreaker.CircuitBreakers;

import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Vertx;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class CircuitBreakerHttpClient implements HttpClient {
    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerHttpClient.class);
    /**
     * Default entry limit passed to CircuitBreakerCollection when the three-argument constructor
     * is used.
     */
    private static final int DEFAULT_MAX_CACHE_ENTRIES = 1000;

    private final HttpClient httpClient;

    private final ClientConfig clientConfig;

    @VisibleForTesting
    CircuitBreakerCollection<String, Response> circuitBreakerCollection;

    CircuitBreakerHttpClient(final Vertx vertx, final HttpClient httpClient, final ClientConfig clientConfig) {
        this(vertx, httpClient, clientConfig, DEFAULT_MAX_CACHE_ENTRIES);
    }

    CircuitBreakerHttpClient(final Vertx vertx, final HttpClient httpClient, final ClientConfig clientConfig,
            final int maxCircuitBreakerEntries) {
        this.httpClient = httpClient;
        this.clientConfig = clientConfig;
        // Every breaker in the collection is created from the same options taken from the client
        // config.
        this.circuitBreakerCollection = new CircuitBreakerCollection<>(vertx, maxCircuitBreakerEntries,
                clientConfig.getCircuitBreakerOptions());

        log.info("Created client with circuit breaker options {}", asString(clientConfig.getCircuitBreakerOptions()));
    }

    @Override
    public CompletableFuture<Response> execute(final Request request) throws HttpException {
        // The breaker lookup and the guarded call both run on the inner client's executor. The key
        // function is read from the config on every call, and a null function falls back to keying
        // by host.
        return CompletableFuture.supplyAsync(() -> {
            log.debug("Http request received for Uri: {}", request.getUri());
            final Function<Request, String> circuitBreakerKeyFunction =
                    Optional.ofNullable(clientConfig.getCircuitBreakerKeyFunction()).orElse(
                            CircuitBreakerHttpClient::defaultCircuitBreakerKeyFunction);

            // With the default key, requests to the same host share one breaker whatever their
            // path or port. A host that keeps failing therefore trips the breaker for every
            // request to that host.
            return circuitBreakerCollection.get(circuitBreakerKeyFunction.apply(request));
        }, httpClient.getExecutor()).thenComposeAsync(breaker -> CircuitBreakers.executeWithBreaker(breaker,
                () -> httpClient.execute(request), httpClient.getExecutor(), clientConfig.getHttpFailureDecider(),
                getFallbackFunction(request)), httpClient.getExecutor());
    }

    private static String defaultCircuitBreakerKeyFunction(final Request request) {
        // Only the host is used, so the scheme and port never separate breakers.
        return request.getUri().getHost();
    }

    @Override
    public void close() {
        httpClient.close();
        // The inner client is closed before the breakers are reset.
        circuitBreakerCollection.resetAll();
    }

    @Override
    public Request aRequest(final URI uri) {
        // Binding the request to this wrapper, not the inner client, keeps later executions behind
        // the breaker. The context-forwarding flag is copied from the inner client.
        return new RequestImpl(uri, this).withContextForwardingEnabled(isContextForwardingEnabled());
    }

    @Override
    public boolean isContextForwardingEnabled() {
        return httpClient.isContextForwardingEnabled();
    }

    @Override
    public ContextPassingExecutor getExecutor() {
        return httpClient.getExecutor();
    }

    /**
     * Logs the failure, then returns a response with no underlying HTTP response. Its status is
     * read from clientConfig on each getStatus call, and its status message is fixed.
     */
    private Function<Throwable, Response> getFallbackFunction(final Request request) {
        return throwable -> {
            log.error("Http request failed", throwable);
            return new ResponseImpl(request, null) {
                @Override
                public int getStatus() {
                    return clientConfig.getFallbackStatusCode();
                }

                @Override
                public String getStatusMessage() {
                    return "Fallback failure status";
                }
            };
        };
    }

    /**
     * Logs only three options; the breaker's timeout appears under the label requestTimeout.
     */
    private String asString(final CircuitBreakerOptions circuitBreakerOptions) {
        return new ToStringBuilder(circuitBreakerOptions)
                .append("maxFailures", circuitBreakerOptions.getMaxFailures())
                .append("resetTimeout", circuitBreakerOptions.getResetTimeout())
                .append("requestTimeout", circuitBreakerOptions.getTimeout())
                .toString();
    }
}
