/*
 * Fetches the active signing key for a given key container type from the crypto service and
 * returns it as a String. Each instance holds the target URI, client, optional auth provider,
 * tenant id, cache client, metrics publisher and retry flag, and each with-style method returns a
 * copy with one of them replaced. getActiveSigningKey passes its argument to the protected
 * builder. The builder fills the path template, adds tenant, accept and auth settings, and adds
 * retry when enabled. The request is then executed and its body deserialized asynchronously.
 */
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

/**
 * Gateway Operations Client
 */
@Gateway(service = "crypto", version = Version.V3_0)
public class InternalOperations {
    private static final Logger log = LoggerFactory.getLogger(InternalOperations.class);
    /**
     * Default retry setting for constructors that do not take the flag; false leaves enableRetry
     * off.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Only the full constructor assigns this, so a different retry setting needs a new instance
     * from withRetryEnabled.
     */
    protected boolean retryEnabled = NO_RETRY;

    public InternalOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        // The shorter constructors fill the settings they omit with null, turn retry off, and end
        // in the seven-argument constructor.
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public InternalOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public InternalOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * A null literal as the third argument would match both this overload and the AuthProvider one
     * and fail to compile.
     */
    public InternalOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public InternalOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public InternalOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    public InternalOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
            @Nullable final boolean retryEnabled) {
        // References are kept as passed; a null client is noticed only when getActiveSigningKey
        // builds its request.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    @Nonnull
    public InternalOperations forUri(@Nonnull final URI uri) {
        // Builds a new instance and leaves the receiver untouched, so copies made from one base do
        // not affect each other.
        return new InternalOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public InternalOperations using(@Nonnull final HttpClient client) {
        return new InternalOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public InternalOperations disableAuth() {
        // Requests built by the copy pass a null provider to withAuthProvider.
        return new InternalOperations(this.uri, this.client, null, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public InternalOperations forTenant(@Nonnull final String tenantId) {
        // The new tenant id becomes the x-tenant-id header value on later requests.
        return new InternalOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public InternalOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new InternalOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }
    public InternalOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new InternalOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, metricsPublisher, this.retryEnabled);
    }
    public InternalOperations withRetryEnabled(final boolean retryEnabled) {
        // Affects only requests built by the returned instance; the receiver keeps its own flag.
        return new InternalOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher, retryEnabled);
    }

    @Nonnull
    public InternalOperations disableEECache() {
        // Every setting except the cache client carries over.
        return new InternalOperations(this.uri, this.client, this.authProvider, null, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    public Optional<String> getTenantId() {
        // Empty when the instance was built without a tenant id.
        return Optional.ofNullable(tenantId);
    }

    /**
     * The key container type chooses the URL path segment. The tenant id used is the one held by
     * this instance when the call is made.
     */
    public CompletableFuture<String> getActiveSigningKey(@Nonnull final String keyContainerType) {

        String acceptTypeMedia = "application/json";
        Class<String> responseObjectClass = String.class;

        // Invoked immediately, so errors while building the request are thrown from this method
        // rather than delivered through the future.
        Supplier<CompletableFuture<String>> httpCallSupplier = () ->
                getActiveSigningKeyHttpRequest(tenantId, acceptTypeMedia, keyContainerType)
                        .execute()
                        .thenApply(response -> (String) response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * The tenantId parameter shadows the field, so the header carries the argument, which
     * getActiveSigningKey takes from the field.
     */
    protected Request getActiveSigningKeyHttpRequest(String tenantId, String acceptType, @Nonnull final String keyContainerType) {
        Request request = client.target(this.uri)
                .path("/crypto/{keyContainerType}/signing-key")
                .resolveTemplate("keyContainerType", CodegenOperationsSupport.asString(keyContainerType))
                .request()
                .withHeader("x-tenant-id", tenantId)

                .withAccept(acceptType)

                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
        // The method-name test always matches for this GET request, so retryEnabled alone decides
        // whether enableRetry is applied.
        if ((HttpMethod.GET.name().equals("GET")) && (this.retryEnabled)) {
            request = request.enableRetry();
        }
        return request;
    }


}
