/*
 * Routes each request to one of two VertxHttpClient instances, one built with proxy settings and
 * one without, using ProxyDetector's verdict for the request URI. execute and aRequest each decide
 * per URI. close closes both clients, and the executor shared with them is exposed through
 * getExecutor.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator implementation for HttpClient, which uses two different internal HttpClient for sending Proxy and non-Proxy
 * requests.
 */
public class VertxNonProxyHostsHttpClient implements HttpClient {
    private static final Logger log = LoggerFactory.getLogger(VertxNonProxyHostsHttpClient.class);

    private final VertxHttpClient proxiedVertxHttpClient;
    private final VertxHttpClient nonProxyHostVertxHttpClient;
    private final ProxyDetector proxyDetector;
    private final ContextPassingExecutor executor;

    VertxNonProxyHostsHttpClient(final VertxHttpClient proxiedVertxHttpClient,
        final VertxHttpClient nonProxyHostVertxHttpClient, final ContextPassingExecutor executor) {
        // Uses a default ProxyDetector; the other constructor lets tests supply one.
        this(proxiedVertxHttpClient, nonProxyHostVertxHttpClient, new ProxyDetector(), executor);
    }

    @VisibleForTesting
    VertxNonProxyHostsHttpClient(
            final VertxHttpClient proxiedVertxHttpClient,
            final VertxHttpClient nonProxyHostVertxHttpClient,
            final ProxyDetector proxyDetector,
            final ContextPassingExecutor executor) {
        this.proxiedVertxHttpClient = proxiedVertxHttpClient;
        this.nonProxyHostVertxHttpClient = nonProxyHostVertxHttpClient;
        this.proxyDetector = proxyDetector;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Response> execute(final Request request) {
        log.debug("Using the decorated Vertx httpClient implementation");
        // The choice is made again on each call from the URI, whichever client built the request.
        return sendThroughProxy(request.getUri()) ? proxiedVertxHttpClient.execute(request) :
            nonProxyHostVertxHttpClient.execute(request);
    }

    public Request aRequest(final URI uri) {
        log.debug("Using the decorated Vertx httpClient implementation");
        // The returned request holds a reference to the chosen client.
        return sendThroughProxy(uri) ? proxiedVertxHttpClient.aRequest(uri) : nonProxyHostVertxHttpClient.aRequest(uri);
    }

    @Override
    public ContextPassingExecutor getExecutor() {
        return executor;
    }

    @Override
    public void close() {
        // Both clients are closed, since each holds its own WebClient.
        this.proxiedVertxHttpClient.close();
        this.nonProxyHostVertxHttpClient.close();
    }

    private boolean sendThroughProxy(final URI uri) {
        return proxyDetector.shouldUriBeProxied(uri);
    }

}
