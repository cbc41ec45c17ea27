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

/**
 * Client for the federation health endpoints. No method changes this instance: each
 * for/using/with/disable method returns a new one and carries every other setting over, the retry
 * flag included.
 */
@Gateway(service = "federation", version = Version.V3_0)
public class HealthOperations {
    private static final Logger log = LoggerFactory.getLogger(HealthOperations.class);

    /**
     * Default for every constructor that takes no retry flag, so retry stays off unless it is
     * asked for through the full constructor or withRetryEnabled.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base URI for all requests sent through this gateway instance.
     */
    protected final URI uri;
    /**
     * Tenant ID for all requests sent through this gateway instance.
     */
    protected final String tenantId;
    /**
     * Authentication provider for all requests send through this gateway instance.
     */
    protected final AuthProvider authProvider;
    /**
     * HTTP client instance for all requests sent through this gateway instance.
     */
    protected final HttpClient client;

    protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;

    /**
     * retryEnabled indicates that GET requests will be retried if the first request was not successful.
     */
    protected boolean retryEnabled = false;

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     * @param cacheClient
     *            Cache client instance.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param tenantId
     *            Target tenant for all outgoing requests.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        // This overload and the AuthProvider one both take a third reference argument, so a bare
        // null literal there does not compile. Cast the null to pick one.
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     * @param tenantId
     *            Target tenant for all outgoing requests.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        // Has the same shape as the EECacheClient overload, so a bare null as the fourth argument
        // is ambiguous and must be cast.
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     * @param cacheClient
     *            Cache client instance.
     * @param tenantId
     *            Target tenant for all outgoing requests.
     * @param metricsPublisher
     *            Metrics aggregator for all outgoing requests.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Create a new gateway instance.
     * 
     * @param uri
     *            base URI for all requests sent through this gateway instance.
     * @param client
     *            HTTP client instance.
     * @param authProvider
     *            Authentication provider for all outgoing requests.
     * @param cacheClient
     *            Cache client instance.
     * @param tenantId
     *            Target tenant for all outgoing requests.
     * @param metricsPublisher
     *            Metrics aggregator for all outgoing requests.
     * @param retryEnabled
     *            this flag indicates that GET requests will be retried if the first request was not successful.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
            @Nullable final boolean retryEnabled) {
        // Arguments are stored as given, with no null checks. A null client fails with a
        // NullPointerException only when a request is first built.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Create a new gateway clone with updated URI. Everything else (http client, authentication provider, target
     * tenant) is the same.
     * 
     * @param uri
     *            new base URI for all requests sent through this gateway instance.
     * 
     * @return a new gateway
     */
    @Nonnull
    public HealthOperations forUri(@Nonnull final URI uri) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with updated http client. Everything else (base URI, authentication provider, target
     * tenant) is the same.
     * 
     * @param client
     *            new HTTP client.
     * 
     * @return a new gateway
     */
    @Nonnull
    public HealthOperations using(@Nonnull final HttpClient client) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with disabled authentication. Everything else (base URI, http client) is the same.
     * 
     * @return a new gateway
     */
    @Nonnull
    public HealthOperations disableAuth() {
        // Only the auth provider is cleared. Tenant, cache client, metrics publisher and retry
        // flag stay as they were.
        return new HealthOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with updated target tenant. Everything else (base URI, http client, authentication
     * provider) is the same.
     * 
     * @param tenantId
     *            new target tenant.
     * 
     * @return a new gateway
     */
    @Nonnull
    public HealthOperations forTenant(@Nonnull final String tenantId) {
        // The tenant set here becomes the x-tenant-id header of every request built by the copy.
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with updated authentication provider. Everything else (base URI, http client, target
     * tenant) is the same.
     * 
     * @param authProvider
     *            new authentication provider for all outgoing requests.
     * 
     * @return a new gateway
     */
    @Nonnull
    public HealthOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with updated metrics publisher.
     * 
     * @param metricsPublisher
     *            new metrics publisher for all outgoing requests.
     * 
     * @return a new gateway
     */
    public HealthOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a new gateway clone with the given retry setting. Everything else (base URI, authentication provider,
     * target tenant, client, metric publisher) is the same.
     *
     * @param retryEnabled
     *            whether GET requests will be retried if the first request was not successful.
     *
     * @return a new gateway
     */
    public HealthOperations withRetryEnabled(final boolean retryEnabled) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public HealthOperations disableEECache() {
        // Copy with the cache client cleared. All other settings, the retry flag included, are
        // kept.
        return new HealthOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Get target tenant.
     * 
     * @return tenant id if configured.
     */
    public Optional<String> getTenantId() {
        // Empty when the instance was built without a tenant.
        return Optional.ofNullable(tenantId);
    }

    /**
     * This method returns true if all health checkers are okay
     *
     * @return response containing result of call
     */
    public CompletableFuture<Boolean> getAllOk() {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        // The supplier is invoked at once, so the request is sent when this method is called, not
        // when the returned future is first used.
        final Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            final CompletableFuture<Response> response = getAllOkHttpRequest(tenantId, acceptTypeMedia).execute();
            return response.thenApply(r -> (Boolean) r.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Builds the request without sending it. The tenant comes from the argument, not the field;
     * getAllOk passes the field.
     */
    protected Request getAllOkHttpRequest(String tenantId, final String acceptType) {
        Request request = client.target(uri).path("/federation/health").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        // The literal is this request's own method. Comparing it with GET's name limits retry to
        // GET requests. Here the two match, so the retry flag alone decides.
        request = "GET".equals(HttpMethod.GET.name()) && retryEnabled ? request.enableRetry() : request;
        return request;
    }

    /**
     * Check if the service is ready
     *
     * @return response containing result of call
     */
    public CompletableFuture<Boolean> getServiceReady() {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        // Sent at call time, like getAllOk. The reply body is read as a Boolean.
        final Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            final CompletableFuture<Response> response = getServiceReadyHttpRequest(tenantId, acceptTypeMedia).execute();
            return response.thenApply(r -> (Boolean) r.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Same headers and settings as the all-ok request, aimed at the readiness path.
     */
    protected Request getServiceReadyHttpRequest(String tenantId, final String acceptType) {
        Request request = client.target(uri).path("/federation/health/ready").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        // A GET request, so it is retried exactly when retryEnabled is set.
        request = "GET".equals(HttpMethod.GET.name()) && retryEnabled ? request.enableRetry() : request;
        return request;
    }

}
