/*
 * Sends HTTP GET calls to two health endpoints of the crypto service, one for overall health and
 * one for readiness, and reads each plain-text reply as a Boolean. Each instance holds a target
 * URI, HTTP client, optional auth provider, tenant id, cache client, metrics publisher and retry
 * flag. The with-style methods copy all of these into a new instance with one of them changed.
 * Each public call asks its protected builder for a request, executes it and deserializes the body
 * asynchronously. The builders read the instance's fields, so the settings in effect are those of
 * the instance the call is made on.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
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

/**
 * Gateway Operations Client
 */
@Gateway(service = "crypto", version = Version.V3_0)
public class HealthOperations {
    private static final Logger log = LoggerFactory.getLogger(HealthOperations.class);
    /**
     * Default retry setting for every constructor that does not take the flag; with false,
     * requests are built without enableRetry.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Not final, but only the full constructor assigns it, so retry is changed by calling
     * withRetryEnabled, which returns a new instance.
     */
    protected boolean retryEnabled = NO_RETRY;

    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        // The shorter constructors pass null for each of auth provider, cache client, tenant id
        // and metrics publisher that they omit, leave retry off, and delegate to the
        // seven-argument form.
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A String in the third position resolves to this overload rather than the AuthProvider one; a
     * bare null literal there would be ambiguous between the two and would not compile.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
            @Nullable final boolean retryEnabled) {
        // Fields are stored exactly as given, with no null checks, so a null client fails only
        // when a call method first builds a request.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    @Nonnull
    public HealthOperations forUri(@Nonnull final URI uri) {
        // Every other field is copied into the new instance and the receiver is left unchanged, so
        // one base object can serve several targets.
        return new HealthOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public HealthOperations using(@Nonnull final HttpClient client) {
        return new HealthOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public HealthOperations disableAuth() {
        // The copy has a null auth provider, and its builders pass that null to withAuthProvider.
        return new HealthOperations(this.uri, this.client, null, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public HealthOperations forTenant(@Nonnull final String tenantId) {
        // Replaces the tenant id that the builders send in the x-tenant-id header.
        return new HealthOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public HealthOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new HealthOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }
    public HealthOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new HealthOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, metricsPublisher, this.retryEnabled);
    }
    public HealthOperations withRetryEnabled(final boolean retryEnabled) {
        return new HealthOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public HealthOperations disableEECache() {
        // Only the cache client is dropped; all other settings carry over.
        return new HealthOperations(this.uri, this.client, this.authProvider, null, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    public Optional<String> getTenantId() {
        // Gives an empty Optional when no tenant id was configured.
        return Optional.ofNullable(tenantId);
    }

    public CompletableFuture<Boolean> getAllOk() {

        String acceptTypeMedia = "text/plain";
        Class<Boolean> responseObjectClass = Boolean.class;

        // The supplier is created and invoked at once, so the request is built on the calling
        // thread. An exception thrown while building it escapes getAllOk directly instead of
        // through the returned future.
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () ->
                getAllOkHttpRequest(tenantId, acceptTypeMedia)
                        .execute()
                        .thenApply(response -> (Boolean) response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Protected, so a subclass can change how the request is built while getAllOk keeps the same
     * execute-and-deserialize path. The tenantId parameter shadows the field, and getAllOk passes
     * the field's value.
     */
    protected Request getAllOkHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(this.uri)
                .path("/crypto/health")
                .request()
                .withHeader("x-tenant-id", tenantId)

                .withAccept(acceptType)

                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
        // The first test compares the GET constant's own name with "GET", so the retryEnabled flag
        // alone decides whether the request is replaced by its enableRetry result.
        if ((HttpMethod.GET.name().equals("GET")) && (this.retryEnabled)) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Same flow as getAllOk, but against the readiness path.
     */
    public CompletableFuture<Boolean> getServiceReady() {

        String acceptTypeMedia = "text/plain";
        Class<Boolean> responseObjectClass = Boolean.class;

        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () ->
                getServiceReadyHttpRequest(tenantId, acceptTypeMedia)
                        .execute()
                        .thenApply(response -> (Boolean) response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Differs from getAllOkHttpRequest only in the path "/crypto/health/ready".
     */
    protected Request getServiceReadyHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(this.uri)
                .path("/crypto/health/ready")
                .request()
                .withHeader("x-tenant-id", tenantId)

                .withAccept(acceptType)

                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
        // As in the health builder, retry is added only on instances created with retryEnabled
        // true.
        if ((HttpMethod.GET.name().equals("GET")) && (this.retryEnabled)) {
            request = request.enableRetry();
        }
        return request;
    }


}
