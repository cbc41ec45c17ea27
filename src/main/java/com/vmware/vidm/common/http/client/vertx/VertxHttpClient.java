/*
 * Sends Request objects through a Vert.x WebClient and gives back a CompletableFuture of Response.
 * execute opens an X-Ray subsegment, adds trace headers, and for localhost targets copies ids from
 * the thread-local RequestContext. It then hands off to executeWithRetry, which calls
 * executeRequest as many times as the retry config allows. The outcome is handled on the
 * ContextPassingExecutor: success ends the subsegment, and failure goes through handleException,
 * which records the error, ends the subsegment and rethrows. executeRequest builds the Vert.x
 * request, applies the localhost Host override and the timeout, and picks a send method by body
 * type.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.google.common.collect.Lists;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.tracing.IdmXRay;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpRequest;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * HttpClient using Vert.x web-client implementation to execute HTTP Requests.
 */
@SuppressWarnings("PMD.CloseResource")
public class VertxHttpClient implements HttpClient {
    private static final String LOCALHOST = "localhost";
    /**
     * Passed as the retry count when a request has retries disabled, so retryFuture makes only the
     * single initial attempt.
     */
    private static final int NO_RETRIES = 0;

    private final ClientConfig clientConfig;
    /**
     * Set after construction through the fluent setter and copied into every Request built by
     * aRequest.
     */
    private boolean isContextForwardingEnabled;
    private ContextPassingExecutor executor;
    private WebClient httpClient;

    /**
     * Package-private, so instances are built by the provider in this package, which supplies the
     * shared executor.
     */
    VertxHttpClient(final WebClient httpClient, final ClientConfig clientConfig,
        final ContextPassingExecutor executor) {
        this.httpClient = httpClient;
        this.clientConfig = clientConfig;
        this.executor = executor;
    }

    /**
     * Returns this so it can be chained directly after the constructor, as the provider does.
     */
    public VertxHttpClient withContextForwardingEnabled(final boolean isContextForwardingEnabled) {
        this.isContextForwardingEnabled = isContextForwardingEnabled;
        return this;
    }

    @Override
    public boolean isContextForwardingEnabled() {
        return this.isContextForwardingEnabled;
    }

    @Override
    public CompletableFuture<Response> execute(final Request request) {
        // Must run before the request is sent, because it may add the X-Amzn-Trace-Id header to
        // the request.
        beginXRaySubsegment(request);

        // Reads the thread-local context on the calling thread, before any async hop that could
        // lose it.
        if (isLocalhost(request.getUri().getHost())) {
            propagateCspHeaders(request);
        }

        // The retry chain is bound to the executor's context, and the completion handler also runs
        // on this.executor.
        return CompletableFutures.withContext(
            executeWithRetry(request),
            executor).handleAsync((response, ex) -> {
            if (ex != null) {
                // handleException always throws, so the returned future completes exceptionally
                // and the generic return only satisfies the lambda type.
                return handleException(ex);
            }

            IdmXRay.getInstance().endSubsegment();

            return response;
        }, this.executor);
    }

    /**
     * An attempt is retried when the response is null, meaning it failed, or its status is in the
     * configured retry list. For example, if the list contains 503 and the server answers 503,
     * another attempt is made under the backoff strategy, up to getMaxRetries more attempts.
     */
    private CompletableFuture<Response> executeWithRetry(final Request request) {
        return RetryCompletableFuture.retryFuture(
            () -> executeRequest(request),
            request.isRetryEnabled() ? clientConfig.getRetryConfig().getMaxRetries() : NO_RETRIES,
            clientConfig.getRetryConfig().getBackoffStrategy(),
            (response, throwable) -> (
                response == null || clientConfig.getRetryConfig().getRetryFailureStatusCodes()
                    .contains(response.getStatus())
            ),
            this.executor);
    }

    /**
     * Records the URI and method on the subsegment; when a trace header exists it is written into
     * the request's own headers, so every retry carries it.
     */
    private void beginXRaySubsegment(final Request request) {
        IdmXRay.getInstance().beginHttpSubsegment("Downstream Http Request",
            request.getUri().toString(),
            String.valueOf(request.getHttpMethod()), Optional.empty());

        IdmXRay.getInstance().getTraceHeader().ifPresent(
            traceHeader -> request.withHeader("X-Amzn-Trace-Id", traceHeader));
    }

    private void propagateCspHeaders(final Request request) {
        final Optional<RequestContext> context = Optional.ofNullable(RequestContextThreadLocal.get());

        context.ifPresent(requestContext -> {
            // Null or empty ids are skipped, so no blank csp-request-id or x-b3-traceid header is
            // sent.
            Optional.ofNullable(requestContext.getRequestId()).filter(requestId -> !requestId.isEmpty())
                .ifPresent(requestId -> request.withHeader("csp-request-id", requestId));
            Optional.ofNullable(requestContext.getTraceId()).filter(traceId -> !traceId.isEmpty())
                .ifPresent(traceId -> request.withHeader("x-b3-traceid", traceId));
        });

    }

    /**
     * Vert.x treats any received response as success whatever its status, so HTTP error codes
     * complete the future normally and are left to the retry predicate; only transport failures
     * complete it exceptionally.
     */
    private CompletableFuture<Response> executeRequest(final Request request) {
        final CompletableFuture<Response> completableFuture = new CompletableFuture<>();

        final Handler<AsyncResult<HttpResponse<Buffer>>> handler = event -> {
            if (event.succeeded()) {
                completableFuture.complete(new ResponseImpl(request, event.result()));
            } else {
                completableFuture.completeExceptionally(event.cause());
            }
        };

        final HttpRequest<Buffer> webRequest = httpClient
            .requestAbs(HttpMethod.valueOf(String.valueOf(request.getHttpMethod())), request.getUri().toString());

        // Overriding or adding host header for locally running instances.
        final MultivaluedMap<String, String> requestHeaders = request.getHeaders();
        // Every Host key is removed in any letter case before the override is put, so exactly one
        // Host header remains. The keys are first collected into a list so the key set is not
        // changed while it is being streamed.
        if (StringUtils.isNotEmpty(clientConfig.getHostHeaderOverrideForLocalhost()) && isLocalhost(request.getUri()
            .getHost())) {
            final List<String> hostHeaders = requestHeaders.keySet().stream()
                .filter(key -> key != null && key.equalsIgnoreCase(HttpHeaderNames.HOST.toString()))
                .collect(Collectors.toList());
            hostHeaders.forEach(requestHeaders::remove);

            requestHeaders
                .put(HttpHeaderNames.HOST.toString(), Lists.newArrayList(clientConfig.getHostHeaderOverrideForLocalhost()));
        }

        // Each header name is added with its whole list of values, so repeated headers are kept.
        requestHeaders.forEach(webRequest.headers()::add);
        // Precedence is the request timeout in ms if positive, then the config idle timeout in
        // seconds if positive, then the default. For example, a request timeout of 0 and an idle
        // timeout of 30 give 30000 ms.
        final long requestTimeOutInMillis = request.getTimeout() > 0 ?
            request.getTimeout() :
            clientConfig.getIdleTimeoutSeconds()
                .filter(timeout -> timeout > 0)
                .map(TimeUnit.SECONDS::toMillis)
                .orElse(Request.DEFAULT_REQUEST_TIMEOUT_IN_MILLIS);
        webRequest.timeout(requestTimeOutInMillis);

        // Checks run in order, so a body serializer wins over the body's type. An InputStream is
        // read fully into memory, a CharSequence is encoded as UTF-8, and any other object is sent
        // as JSON. With no body, a plain send is used.
        return request.getBody().map(body -> {
            if (request.getBodySerializer() != null) {
                webRequest.sendBuffer(Buffer.buffer(request.getBodySerializer().apply(body)), handler);
            } else if (Buffer.class.isAssignableFrom(body.getClass())) {
                webRequest.sendBuffer((Buffer) body, handler);
            } else if (byte[].class.isAssignableFrom(body.getClass())) {
                webRequest.sendBuffer(Buffer.buffer((byte[]) body), handler);
            } else if (InputStream.class.isAssignableFrom(body.getClass())) {
                try {
                    webRequest.sendBuffer(Buffer.buffer(IOUtils.toByteArray((InputStream) body)), handler);
                } catch (IOException e) {
                    // Thrown synchronously from executeRequest rather than through the returned
                    // future.
                    throw new RuntimeException("Failed to read request body.", e);
                }
            } else if (JsonObject.class.isAssignableFrom(body.getClass())) {
                webRequest.sendJsonObject(((JsonObject) body), handler);
            } else if (MultiMap.class.isAssignableFrom(body.getClass())) {
                webRequest.sendForm(MultiMap.class.cast(body), handler);
            } else if (CharSequence.class.isAssignableFrom(body.getClass())) {
                webRequest.sendBuffer(Buffer.buffer(String.valueOf(body).getBytes(StandardCharsets.UTF_8)), handler);
            } else {
                webRequest.sendJson(body, handler);
            }
            return completableFuture;
        }).orElseGet(() -> {
            webRequest.send(handler);
            return completableFuture;
        });
    }

    /**
     * Case-insensitive: "LocalHost" and "localhost:8080" match, "localhost.example" does not, and
     * null or blank gives false.
     */
    private boolean isLocalhost(final String hostname) {
        return StringUtils.isNotBlank(hostname) &&
            ((LOCALHOST.equalsIgnoreCase(hostname)) || hostname.toLowerCase().startsWith(LOCALHOST + ":"));
    }

    @Override
    public void close() {
        this.httpClient.close();
    }

    /**
     * The request keeps a reference to this client and inherits its context-forwarding flag.
     */
    public Request aRequest(final URI uri) {
        return new RequestImpl(uri, this).withContextForwardingEnabled(isContextForwardingEnabled());
    }

    @Override
    public ContextPassingExecutor getExecutor() {
        return executor;
    }

    private <T> T handleException(final Throwable t) {
        // The original throwable goes to X-Ray, while the cleansed one is what callers see;
        // runtime exceptions are rethrown as is and checked ones are wrapped in
        // CompletionException.
        final Throwable cleansedException = ExceptionUtils.cleanseTop(t);

        IdmXRay.getInstance().addException(t);
        IdmXRay.getInstance().endSubsegment();

        if (cleansedException instanceof RuntimeException) {
            throw (RuntimeException) cleansedException;
        } else {
            throw new CompletionException(cleansedException);
        }
    }
}
