/*
 * Retrieves the crypto service's root resource as a RootMedia object through a GET on "/crypto"
 * with a vendor-specific JSON media type. Each instance carries the target URI, client, optional
 * auth provider, tenant id, cache client, metrics publisher and retry flag. The copy methods each
 * return a new instance with one setting replaced. getServiceRoot gets its request from the
 * protected builder, executes it and deserializes the body asynchronously.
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
public class RootOperations {
    private static final Logger log = LoggerFactory.getLogger(RootOperations.class);
    /**
     * Retry stays off unless the full constructor or withRetryEnabled sets it.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Assigned only in the full constructor; the copy methods pass it on unchanged unless
     * withRetryEnabled is used.
     */
    protected boolean retryEnabled = NO_RETRY;

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        // Omitted settings become null, retry is off, and construction ends in the seven-argument
        // form.
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A bare null third argument cannot choose between this overload and the AuthProvider one.
     */
    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
            @Nullable final boolean retryEnabled) {
        // No null checks are made; a null client throws only once getServiceRoot builds a request.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    @Nonnull
    public RootOperations forUri(@Nonnull final URI uri) {
        // Returns a fresh instance with the other six settings copied, leaving the receiver as it
        // was.
        return new RootOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public RootOperations using(@Nonnull final HttpClient client) {
        return new RootOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public RootOperations disableAuth() {
        // The copy passes a null provider to withAuthProvider on each request it builds.
        return new RootOperations(this.uri, this.client, null, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public RootOperations forTenant(@Nonnull final String tenantId) {
        return new RootOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public RootOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        // Replaces only the provider; all other settings are copied.
        return new RootOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }
    public RootOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        // The publisher is copied into the new instance along with the other settings.
        return new RootOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, metricsPublisher, this.retryEnabled);
    }
    public RootOperations withRetryEnabled(final boolean retryEnabled) {
        return new RootOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public RootOperations disableEECache() {
        return new RootOperations(this.uri, this.client, this.authProvider, null, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * An absent tenant id comes back as an empty Optional.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    public CompletableFuture<RootMedia> getServiceRoot() {

        // Sent as the Accept header; the reply body is deserialized into RootMedia.
        String acceptTypeMedia = "application/vnd.vmware.vidm.crypto.root+json";
        Class<RootMedia> responseObjectClass = RootMedia.class;

        // Built and run at once on the calling thread, so exceptions from request building are
        // thrown here rather than stored in the future.
        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
                getServiceRootHttpRequest(tenantId, acceptTypeMedia)
                        .execute()
                        .thenApply(response -> (RootMedia) response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Protected so a subclass can alter the request. The tenantId parameter shadows the field and
     * receives the field's value from getServiceRoot.
     */
    protected Request getServiceRootHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(this.uri)
                .path("/crypto")
                .request()
                .withHeader("x-tenant-id", tenantId)

                .withAccept(acceptType)

                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
        // Because the GET name test always holds here, the request gets enableRetry exactly when
        // retryEnabled is true.
        if ((HttpMethod.GET.name().equals("GET")) && (this.retryEnabled)) {
            request = request.enableRetry();
        }
        return request;
    }


}
