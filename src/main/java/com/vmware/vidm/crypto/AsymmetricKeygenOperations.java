package com.vmware.vidm.crypto;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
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

@Gateway(service = "crypto", version = Version.V3_0)
public class AsymmetricKeygenOperations {

    private static final Logger log = LoggerFactory.getLogger(AsymmetricKeygenOperations.class);
    private static final boolean NO_RETRY = false;
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    /**
     * Starts as NO_RETRY, but every constructor path overwrites it with an explicit value.
     */
    protected boolean retryEnabled = NO_RETRY;

    /**
     * Construct client
     *
     * @param uri
     *            URI For Service
     * @param client
     *            HTTP Client to use
     **/
    public AsymmetricKeygenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        // Everything left out is null and retry is off. Auth, cache, tenant and metrics can each
        // be set later through the copying methods.
        this(uri, client, null, null, null, null, false);
    }

    public AsymmetricKeygenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, false);
    }

    /**
     * Construct client
     *
     * @param uri
     *            URI For Service
     * @param client
     *            HTTP Client to use
     * @param cacheClient
     *            EE Cache Client
     **/
    public AsymmetricKeygenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, false);
    }

    /**
     * This overload and the (URI, HttpClient, AuthProvider) one differ only in the third
     * parameter's type, so a bare null argument there will not compile without a cast.
     */
    public AsymmetricKeygenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, false);
    }

    /**
     * Construct client
     *
     * @param uri
     *            URI For Service
     * @param client
     *            HTTP Client to use
     * @param tenantId
     *            Tenant ID for service
     **/
    public AsymmetricKeygenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, false);
    }

    public AsymmetricKeygenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, false);
    }

    /**
     * Construct client
     *
     * @param uri
     *            URI For Service
     * @param client
     *            HTTP Client to use
     * @param authProvider
     *            Service Auth Provider
     * @param cacheClient
     *            EE Cache Client
     */
    public AsymmetricKeygenOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
            @Nullable final boolean retryEnabled) {
        // Every field is assigned only here. The copying methods build a new instance, so a
        // configured client is never changed in place.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Create copy of service with new URI. All other parameters remain the same
     *
     * @param uri
     *            the URI for the new copy
     *
     * @return New copy of service using provided URI
     **/
    @Nonnull
    public AsymmetricKeygenOperations forUri(@Nonnull final URI uri) {
        // Only the URI changes, and retryEnabled carries over. The same pattern holds for every
        // copying method below.
        return new AsymmetricKeygenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher,
                retryEnabled);
    }

    /**
     * Create copy of service with new http client. All other fields remain the same
     *
     * @param client
     *            the new client to be used
     *
     * @return New copy of service using provided http client
     **/
    @Nonnull
    public AsymmetricKeygenOperations using(@Nonnull final HttpClient client) {
        return new AsymmetricKeygenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher,
                retryEnabled);
    }

    /**
     * Return an instance of the service without any auth. All other fields remain the same
     *
     * @return New copy of service without any authentication
     **/
    @Nonnull
    public AsymmetricKeygenOperations disableAuth() {
        // A null auth provider is passed to withAuthProvider on every request built by the copy.
        return new AsymmetricKeygenOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Create a copy of service with new tenant id. All other fields remain the same
     *
     * @param tenantId
     *            For calling for
     *
     * @return New copy of service using provided tenantId
     **/
    @Nonnull
    public AsymmetricKeygenOperations forTenant(@Nonnull final String tenantId) {
        return new AsymmetricKeygenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher,
                retryEnabled);
    }

    @Nonnull
    public AsymmetricKeygenOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AsymmetricKeygenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher,
                retryEnabled);
    }

    public AsymmetricKeygenOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new AsymmetricKeygenOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher,
                retryEnabled);
    }

    public AsymmetricKeygenOperations withRetryEnabled(final boolean retryEnabled) {
        return new AsymmetricKeygenOperations(uri, client, authProvider, cacheClient, tenantId,
                metricsPublisher, retryEnabled);
    }

    /**
     * Return an instance of the service without EECache. All other fields remain the same
     *
     * @return New copy of service without EECache
     **/
    @Nonnull
    public AsymmetricKeygenOperations disableEECache() {
        // The copy keeps every other setting, including the tenant and retry flag.
        return new AsymmetricKeygenOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Get tenantId that service will call for
     *
     * @return Tenant ID
     **/
    public Optional<String> getTenantId() {
        // tenantId may be null when the client was built without one, so callers get an empty
        // Optional.
        return Optional.ofNullable(tenantId);
    }

    /**
     * Generate a key for the given keyContainerType with given algorithm Id.
     *
     *
     * @param keyContainerType
     *            Container type for which a key is requested (Required)
     * @param algorithmId
     *            Algorithm URI to determine which algorithm to perform key generation
     * @return CompletableFuture<CryptoKeyResponseMedia>
     *
     */
    public CompletableFuture<CryptoKeyResponseMedia> generateKey(@Nonnull final String keyContainerType,
            final String algorithmId) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.key.response+json";
        final Class<CryptoKeyResponseMedia> responseObjectClass = CryptoKeyResponseMedia.class;
        // The supplier is invoked right away, so each generateKey call sends a new request. An
        // exception thrown while building the request escapes from this method directly instead of
        // completing the returned future exceptionally.
        final Supplier<CompletableFuture<CryptoKeyResponseMedia>> httpCallSupplier = () -> generateKeyHttpRequest(
                tenantId, acceptTypeMedia, keyContainerType, algorithmId).execute()
                        .thenApply(response -> (CryptoKeyResponseMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request generateKeyHttpRequest(String tenantId, String acceptType,
            @Nonnull final String keyContainerType, final String algorithmId) {
        // keyContainerType fills the {keyContainerType} path segment, and algorithmId goes in as
        // the algorithmId query parameter. The current tenantId field is sent as the x-tenant-id
        // header.
        Request request = client.target(uri).path("/crypto/{keyContainerType}/keys")
                .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
                .queryParam("algorithmId", CodegenOperationsSupport.asStrings(algorithmId, "")).request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST).withContextForwardingEnabled(true);
        // Retry is added only when this request's method name equals GET's, so this POST key
        // request gets no enableRetry even when retryEnabled is true.
        if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Get available encryption algorithms for the given tenant.
     *
     * @return CompletableFuture<AlgorithmMedia>
     *
     */
    public CompletableFuture<AlgorithmMedia> getAlgorithms() {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.encryption.algorithm.list+json";
        final Class<AlgorithmMedia> responseObjectClass = AlgorithmMedia.class;
        // As in generateKey, the request is built and sent on this call, and build failures are
        // thrown here rather than through the future.
        final Supplier<CompletableFuture<AlgorithmMedia>> httpCallSupplier = () -> getAlgorithmsHttpRequest(tenantId,
                acceptTypeMedia).execute()
                        .thenApply(response -> (AlgorithmMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request getAlgorithmsHttpRequest(String tenantId, String acceptType) {
        // Same header, accept and auth setup as key generation, with no path or query parameters.
        Request request = client.target(uri).path("/crypto/algorithms").request().withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
        // The method here is GET, so retryEnabled alone decides whether enableRetry is applied.
        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }
}
