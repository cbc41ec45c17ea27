/*
 * Builds the GET request for the analytics service root and returns the reply, deserialized into a
 * RootMedia, through a CompletableFuture. Every field is final and is set only by the six-argument
 * constructor. Each copy-builder method therefore returns a new instance with one value replaced
 * and leaves the receiver as it was. getServiceRoot hands request assembly to the protected
 * getServiceRootHttpRequest, then executes the request and deserializes the body, so a subclass
 * can reshape the request without touching the response handling.
 */
package com.vmware.vidm.analytics;

import com.vmware.idm.analytics.RootMedia;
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
 * Get the root resource.
 */
@SuppressWarnings({
        "unused"
})
@Gateway(service = "analytics", version = Version.V3_0)
public class RootOperations {
    private static final Logger log = LoggerFactory.getLogger(RootOperations.class);

    // Settings read by every request this instance builds; none can change after construction, so
    // a different setting needs a copy method.
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    // instance construction
    public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        // The shorter constructors all delegate to the six-argument one and leave the values they
        // omit null.
        this(uri, client, null, null, null, null);
    }
    public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }
    public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }
    // A literal null third argument matches both this overload and the AuthProvider one, so it
    // will not compile without a cast.
    public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        // The tenant goes in the fifth slot because the full constructor takes the cache client
        // before the tenant.
        this(uri, client, null, null, tenantId, null);
    }
    public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }
    public RootOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri =  uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    // copy builder
    @Nonnull
    public RootOperations forUri(@Nonnull URI uri) {
        // Each copy method passes the current fields through unchanged except the one it replaces,
        // so calls chain: ops.forTenant(t).disableAuth() yields a copy with tenant t and no auth
        // provider, while ops keeps both of its own.
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public RootOperations using(@Nonnull HttpClient client) {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public RootOperations disableAuth() {
        // Auth is turned off by storing a null provider, which later requests hand to
        // withAuthProvider.
        return new RootOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public RootOperations forTenant(@Nonnull String tenantId) {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public RootOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    public RootOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new RootOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public RootOperations disableEECache() {
        // Same pattern as disableAuth: the cache client becomes null and every other value is
        // carried over.
        return new RootOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }


    public Optional<String> getTenantId() {
        // Empty when the instance was built without a tenant.
        return Optional.ofNullable(tenantId);
    }


    /* RootMedia Get the root resource of Analytics. */
    public CompletableFuture<RootMedia> getServiceRoot() {
        // Sent as the Accept header so the service answers with the root media representation.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.analytics.root+json";
        final Class<RootMedia> responseObjectClass = RootMedia.class;
        // The supplier only builds and sends the request when get() runs, which happens on the
        // next line. Each call therefore sends a fresh request, and deserialization runs only
        // after that response arrives.
        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () -> getServiceRootHttpRequest(tenantId, acceptTypeMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));
                return httpCallSupplier.get();
    }

    // The tenant arrives as a parameter, although getServiceRoot always passes the instance field,
    // so an override can decide which tenant header is sent.
    protected Request getServiceRootHttpRequest(String tenantId, String acceptType) {
        // Appends /analytics to the base URI and sends a GET with context forwarding enabled.
        return client.target(uri)
                .path("/analytics")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
    }
}
