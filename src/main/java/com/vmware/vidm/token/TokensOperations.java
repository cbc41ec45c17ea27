/*
 * Sends POST requests to the token service that create or generate a token, one family waiting for
 * a typed reply and one posting to the async endpoint. Each instance holds the base URI, HTTP
 * client, optional auth provider, cache client, tenant ID, metrics publisher and retry flag; the
 * copy methods leave the receiver as it is and return a new instance with one setting replaced.
 * The request body is a TokenInfoMedia, a OneTimeTokenRequestMedia or a
 * OneTimeTokenRedemptionMedia, and the overload picked by the body's type fixes the Content-Type
 * sent. The typed calls also choose an Accept type from the requested result class through
 * addOrGenerateTokenAcceptType, while the async calls send no Accept header and deserialize the
 * reply into Response. Every public call builds its request through one of two protected builders,
 * executes it and returns a future of the deserialized reply.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "token", version = Version.V3_0)
public class TokensOperations {

    private static final Logger log = LoggerFactory.getLogger(TokensOperations.class);

    /**
     * Value that every shorter constructor passes, so retry stays off unless the seven-argument
     * constructor or withRetryEnabled sets it.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every POST; null is allowed and shows up as an empty
     * Optional from getTenantId.
     */
    protected final String tenantId;
    /**
     * Handed to each built request; null when constructed without one or after disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Consulted by both builders, but only requests with a GET, PUT or DELETE method get retry
     * from it.
     */
    protected boolean retryEnabled = false;

    /**
     * Each shorter constructor delegates to the seven-argument one, passing null for every part it
     * omits.
     */
    public TokensOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public TokensOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public TokensOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A literal null third argument fits both this and the AuthProvider overload, so Java reports
     * an ambiguous call unless the null is cast.
     */
    public TokensOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public TokensOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                      @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public TokensOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
                      @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * All other constructors and copy methods end here; nothing is checked, so a null client only
     * fails, with a NullPointerException, once a request is built.
     */
    public TokensOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
                      @Nullable EECacheClient cacheClient, @Nullable final String tenantId,
                      @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    @Nonnull
    public TokensOperations forUri(@Nonnull final URI uri) {
        // The copy targets the new base URI and shares the same references for every other
        // setting.
        return new TokensOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TokensOperations using(@Nonnull final HttpClient client) {
        return new TokensOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TokensOperations disableAuth() {
        // The copy passes a null auth provider to every request it builds.
        return new TokensOperations(this.uri, this.client, null, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TokensOperations forTenant(@Nonnull final String tenantId) {
        return new TokensOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public TokensOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new TokensOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    public TokensOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new TokensOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            metricsPublisher, this.retryEnabled);
    }

    public TokensOperations withRetryEnabled(final boolean retryEnabled) {
        // Has no visible effect on the requests built here, since both builders use POST.
        return new TokensOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId,
            this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public TokensOperations disableEECache() {
        return new TokensOperations(this.uri, this.client, this.authProvider, null, this.tenantId,
            this.metricsPublisher, this.retryEnabled);
    }

    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    public CompletableFuture<TokenInfoMedia> addOrGenerateToken(@Nonnull final TokenInfoMedia body) {
        // Uses the accept selector with the fixed class TokenInfoMedia, so this always resolves to
        // the token info media type and never throws.
        String acceptTypeMedia = TokensOperations.addOrGenerateTokenAcceptType(TokenInfoMedia.class);
        Class<TokenInfoMedia> responseObjectClass = TokenInfoMedia.class;
        // Body and reply are both TokenInfoMedia; the Content-Type is the token info media type,
        // and the supplier is invoked at once, so the request goes out during this call.
        var httpCallSupplier = (Supplier<CompletableFuture<TokenInfoMedia>>) () ->
            addOrGenerateTokenHttpRequest(tenantId, "application/vnd.vmware.vidm.token.info+json", acceptTypeMedia, body)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
    * @param returnTypeClass The response will be deserialized into an instance of <code>returnTypeClass</code>
    */
    public <T> CompletableFuture<T> addOrGenerateToken(Class<T> returnTypeClass, @Nonnull final OneTimeTokenRequestMedia body) {
        // An unsupported returnTypeClass throws IllegalArgumentException here, before any request
        // is built or sent.
        String acceptTypeMedia = TokensOperations.addOrGenerateTokenAcceptType(returnTypeClass);
        Class<T> responseObjectClass = returnTypeClass;
        // The Content-Type follows the body class, a one-time token request, while the Accept type
        // follows returnTypeClass, so a caller can ask for either GeneratedTokenMedia or
        // TokenInfoMedia back.
        var httpCallSupplier = (Supplier<CompletableFuture<T>>) () ->
            addOrGenerateTokenHttpRequest(tenantId, "application/vnd.vmware.vidm.token.onetime.request+json", acceptTypeMedia, body)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
    * @param returnTypeClass The response will be deserialized into an instance of <code>returnTypeClass</code>
    */
    public <T> CompletableFuture<T> addOrGenerateToken(Class<T> returnTypeClass, @Nonnull final OneTimeTokenRedemptionMedia body) {
        // Same check as the other typed overloads: only GeneratedTokenMedia and TokenInfoMedia
        // pass.
        String acceptTypeMedia = TokensOperations.addOrGenerateTokenAcceptType(returnTypeClass);
        Class<T> responseObjectClass = returnTypeClass;
        // Sends the one-time token redemption Content-Type, so the service can tell this body from
        // a request body posted to the same path.
        var httpCallSupplier = (Supplier<CompletableFuture<T>>) () ->
            addOrGenerateTokenHttpRequest(tenantId, "application/vnd.vmware.vidm.token.onetime.redemption+json", acceptTypeMedia, body)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Compares fully qualified class names; for example GeneratedTokenMedia.class yields the
     * generated token media type and TokenInfoMedia.class the token info type. Any other class,
     * including subclasses, throws.
     */
    protected static String addOrGenerateTokenAcceptType(Class<?> returnTypeClass) {
        if (returnTypeClass.getName().equals("com.vmware.vidm.token.GeneratedTokenMedia")) {
            return "application/vnd.vmware.vidm.token.generated.token+json";
        }
        if (returnTypeClass.getName().equals("com.vmware.vidm.token.TokenInfoMedia")) {
            return "application/vnd.vmware.vidm.token.info+json";
        }
        throw new IllegalArgumentException("Return type class name is not supported for this request");
    }

    /**
     * The body is typed Object so the three typed overloads share one builder; the contentType
     * argument is the only thing that tells the server which body kind arrives.
     */
    protected Request addOrGenerateTokenHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object body) {
        Request request = client.target(uri)
            .path("/token/tokens")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(body)
            .withContextForwardingEnabled(true);

        // POST's name matches none of GET, PUT or DELETE, so this branch is skipped and
        // retryEnabled does not change the request.
        if ((HttpMethod.POST.name().equals("GET") ||
             HttpMethod.POST.name().equals("PUT") ||
             HttpMethod.POST.name().equals("DELETE") ))
        {
            if (retryEnabled) {
                request = request.enableRetry();
            }
        }

        return request;
    }

    /**
     * Posts to the async path and asks the reply to be deserialized into the client's own Response
     * type rather than a token media class.
     */
    public CompletableFuture<Response> addOrGenerateTokenAsync(@Nonnull final TokenInfoMedia body) {
        Class<Response> responseObjectClass = Response.class;
        var httpCallSupplier = (Supplier<CompletableFuture<Response>>) () ->
            addOrGenerateTokenAsyncHttpRequest(tenantId, "application/vnd.vmware.vidm.token.info+json", body)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Same as the TokenInfoMedia variant but with the one-time request Content-Type.
     */
    public CompletableFuture<Response> addOrGenerateTokenAsync(@Nonnull final OneTimeTokenRequestMedia body) {
        Class<Response> responseObjectClass = Response.class;
        var httpCallSupplier = (Supplier<CompletableFuture<Response>>) () ->
            addOrGenerateTokenAsyncHttpRequest(tenantId, "application/vnd.vmware.vidm.token.onetime.request+json", body)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Same as the other async variants but with the one-time redemption Content-Type.
     */
    public CompletableFuture<Response> addOrGenerateTokenAsync(@Nonnull final OneTimeTokenRedemptionMedia body) {
        Class<Response> responseObjectClass = Response.class;
        var httpCallSupplier = (Supplier<CompletableFuture<Response>>) () ->
            addOrGenerateTokenAsyncHttpRequest(tenantId, "application/vnd.vmware.vidm.token.onetime.redemption+json", body)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Unlike addOrGenerateTokenHttpRequest it sets no Accept header and targets
     * /token/tokens/async.
     */
    protected Request addOrGenerateTokenAsyncHttpRequest(String tenantId, String contentType, @Nonnull final Object body) {
        Request request = client.target(uri)
            .path("/token/tokens/async")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(body)
            .withContextForwardingEnabled(true);

        // As in the other POST builder, the method name matches none of the three listed, so retry
        // is never added here.
        if ((HttpMethod.POST.name().equals("GET") ||
             HttpMethod.POST.name().equals("PUT") ||
             HttpMethod.POST.name().equals("DELETE") ))
        {
            if (retryEnabled) {
                request = request.enableRetry();
            }
        }

        return request;
    }
}
