package com.vmware.vidm.amms;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of the root {@code amms} HTTP gateway.
 */
@Gateway(
    service = "SAAS",
    version = Version.V3_0
)
@SuppressWarnings({
    "javadoc",
    "PMD.AvoidUsingShortType",
    "LineLength",
    "Indentation"
})
public class RootOperations {
    private static final Logger log = LoggerFactory.getLogger(RootOperations.class);

    // All fields are final; the copy methods return new instances and never change this one.
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;

        protected final EECacheClient cacheClient;

        protected final MetricsPublisher metricsPublisher;

    // Omitted arguments become null: no auth provider, cache client, tenant ID or metrics
    // publisher.
    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

        public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, 
                    @Nullable final EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    // A bare null third argument matches this and the AuthProvider overload, so the call needs a
    // cast to compile.
    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

        // Nothing is null-checked; a null uri or client surfaces only when a request is built.
        public RootOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, 
                    @Nullable final EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
                this.cacheClient = cacheClient;
        this.tenantId = tenantId;
                this.metricsPublisher = metricsPublisher;
    }

    /**
     * Replaces the URIs but uses the same HTTP client as the current object.
     *
     * @param uri The new URI.
     *
     * @return A new {@code RootOperations} object with the replaced URI.
     */
    @Nonnull
    public RootOperations forUri(@Nonnull final URI uri) {
        // Copies share the client, provider, cache and publisher references with this instance.
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Replaces the HTTP client but uses the same URI as the current object.
     *
     * @param client The new client.
     *
     * @return A new {@code RootOperations} object with the replaced client.
     */
    @Nonnull
    public RootOperations using(@Nonnull final HttpClient client) {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Disable AuthProvider in the new requests of the returned gateway.
     *
     * @return A new {@code RootOperations} object with authentication disabled.
     */
    @Nonnull
    public RootOperations disableAuth() {
        return new RootOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Constructs a new copy of the Gateway using different tenant ID.
     *
     * @param tenantId The (new) tenant ID.
     *
     * @return A new {@code RootOperations} object with tenant ID set.
     */
    @Nonnull
    public RootOperations forTenant(@Nonnull final String tenantId) {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public RootOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

        // Accepts null, giving a copy with no metrics publisher.
        public RootOperations withMetricsPublisher(final MetricsPublisher metricsPublisher) {
                return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
        }

        @Nonnull
        public RootOperations disableEECache() {
            return new RootOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
        }

    // Empty when no tenant ID was supplied.
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * Gets the root media of the authentication method management service.
     */
    public CompletableFuture<AuthenticationMethodManagementRootMedia> getRootMedia() {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.amms.root+json";

        final Class<AuthenticationMethodManagementRootMedia> responseObjectClass = AuthenticationMethodManagementRootMedia.class;

        final Supplier<CompletableFuture<AuthenticationMethodManagementRootMedia>> httpCallSupplier = () -> this.getRootMediaHttpRequest(
            this.tenantId,
            acceptTypeMedia
        )
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        
            // The root media is never looked up in the cache, even when a cache client is set, and
            // the request carries no cache headers.
            return httpCallSupplier.get();
        
    }

    /**
     * Creates an HTTP request that is ready to execute, without performing any network I/O.
     *
     * @param tenantId (Header parameter) Tenant Id.
     * @param acceptType  how the request accepts format
     */
    @SuppressWarnings({ "PMD.ExcessiveParameterList", "PMD.AvoidDuplicateLiterals" })
    protected Request getRootMediaHttpRequest(
        final String tenantId,
        final String acceptType
    ) {
        // The path "/amms" is appended to uri, so the base given to forUri must not already end
        // with it.
        return client.target(uri)
        .path("/amms")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }
}
