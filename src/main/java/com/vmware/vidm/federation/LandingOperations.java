/*
 * Client for the federation landing endpoint. resolveDestinationOrLogin issues a GET to
 * /federation/landing under the instance URI and returns the asynchronous, deserialized response.
 * Configuration (URI, HTTP client, optional auth provider, optional tenant id and retry flag) is
 * fixed per instance, and each fluent method returns a new instance with one value changed. The
 * request is built in resolveDestinationOrLoginHttpRequest, executed, then mapped through
 * Response.deserialize, with the tenant id sent as the x-tenant-id header. Unlike the form-posting
 * operations, this call sends no body and no content type.
 */
package com.vmware.vidm.federation;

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

@Gateway(service = "federation", version = Version.V3_0)
public class LandingOperations {
    private static final Logger log = LoggerFactory.getLogger(LandingOperations.class);

    /**
     * Each shorter constructor passes this default, so retries start disabled.
     */
    private static final boolean NO_RETRY = false;
    protected final URI uri;

    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    protected boolean retryEnabled = false;

    /**
     * Delegates to the full constructor with null for each missing collaborator. For example, the
     * (uri, client, authProvider) form leaves the tenant, cache client and metrics publisher null.
     */
    public LandingOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public LandingOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public LandingOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    public LandingOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public LandingOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public LandingOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Assigns every field straight from the arguments, without validation.
     */
    public LandingOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
            @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Copy-on-change: the receiver is left untouched, and the new instance shares the same client,
     * provider and other references.
     */
    @Nonnull
    public LandingOperations forUri(@Nonnull final URI uri) {
        return new LandingOperations(uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public LandingOperations using(@Nonnull final HttpClient client) {
        return new LandingOperations(this.uri, client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Drops only the auth provider, so requests built from the copy get null from
     * withAuthProvider.
     */
    @Nonnull
    public LandingOperations disableAuth() {
        return new LandingOperations(this.uri, this.client, null, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public LandingOperations forTenant(@Nonnull final String tenantId) {
        return new LandingOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public LandingOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new LandingOperations(this.uri, this.client, authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    public LandingOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new LandingOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, metricsPublisher, this.retryEnabled);
    }

    public LandingOperations withRetryEnabled(final boolean retryEnabled) {
        return new LandingOperations(this.uri, this.client, this.authProvider, this.cacheClient,
                this.tenantId, this.metricsPublisher, retryEnabled);
    }

    /**
     * Drops only the cache client; all other settings carry over.
     */
    @Nonnull
    public LandingOperations disableEECache() {
        return new LandingOperations(this.uri, this.client, this.authProvider, null,
                this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * An empty Optional means the instance was built without a tenant id.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * Landing page that resolves the destination URL. If none is found, it shows the login screen.
     *
     * @return Gateway response.
     */
    public CompletableFuture<Response> resolveDestinationOrLogin() {
        final Class<Response> responseObjectClass = Response.class;
        // The supplier is invoked immediately below, so the request is built and executed when
        // resolveDestinationOrLogin runs.
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> resolveDestinationOrLoginHttpRequest(this.tenantId)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Landing page that resolves the destination URL. If none is found, it shows the login screen.
     *
     * @return The prepared request.
     */
    protected Request resolveDestinationOrLoginHttpRequest(String tenantId) {

        // Builds a GET with only the tenant header, the auth provider and the method. No query
        // parameters, Accept header or content type are set.
        Request request = this.client
            .target(this.uri)
            .path("/federation/landing")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
        
                    // Retry is added only when the method literal equals GET and retryEnabled is
                    // set. Here the literal is GET, so withRetryEnabled(true) turns retry on for
                    // this request, while the default false leaves it off.
                    if (("GET").equals(HttpMethod.GET.name()) && retryEnabled) {
                request = request.enableRetry();
            }
        
        // The returned Request is not yet executed; callers such as resolveDestinationOrLogin must
        // call execute.
        return request;
    }}
