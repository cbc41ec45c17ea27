/*
 * Checks the launcher's health by sending a GET to its health path and returning the reply as a
 * future of Response. An instance holds a base URI, an HTTP client and an optional auth provider,
 * cache client, tenant and metrics publisher, all final. The with, for and disable methods return
 * new instances with one value replaced. getAllOk passes the stored tenant and its accept type to
 * getAllOkHttpRequest, which builds the unsent Request; getAllOk then executes it and deserializes
 * the body.
 */
package com.vmware.vidm.launcher.client.api;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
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

@Gateway(service = "launcher", version = Version.V3_0)
public class HealthOperations {

    private static final Logger log = LoggerFactory.getLogger(
            HealthOperations.class);
    /**
     * Base address; the health path is added onto it when the request is built.
     */
    protected final URI uri;
    
    /**
     * Sent as x-tenant-id on the health request; null unless a constructor or forTenant supplied a
     * tenant.
     */
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    /**
     * Each shorter constructor delegates to the six-argument one, leaving the values it does not
     * take as null.
     */
    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    /**
     * Calling with a literal null third argument is ambiguous with the String overload and needs a
     * cast.
     */
    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * Expects auth, cache, tenant and metrics in that order; the copy methods below pass them the
     * same way.
     */
    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Copy methods never mutate the receiver. For example, h.forUri(other) sends to other, while h
     * keeps its own uri.
     */
    @Nonnull
    public HealthOperations forUri(@Nonnull URI uri) {
        return new HealthOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    @Nonnull
    public HealthOperations using(@Nonnull HttpClient client) {
        return new HealthOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    /**
     * Requests built from the copy get a null auth provider.
     */
    @Nonnull
    public HealthOperations disableAuth() {
        return new HealthOperations(this.uri, this.client, null, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    /**
     * Swaps only the tenant header value; client, auth, cache and metrics stay shared.
     */
    @Nonnull
    public HealthOperations forTenant(@Nonnull String tenantId) {
        return new HealthOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId, this.metricsPublisher);
    }

    @Nonnull
    public HealthOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new HealthOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }
    public HealthOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new HealthOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, metricsPublisher);
    }

    /**
     * Keeps every field except the cache client, which becomes null.
     */
    @Nonnull
    public HealthOperations disableEECache() {
        return new HealthOperations(this.uri, this.client, this.authProvider, null, this.tenantId, this.metricsPublisher);
    }


    /**
     * Returns empty instead of null when the instance has no tenant.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }


    /**
     * The result is decoded into the generic Response type rather than a dedicated media class.
     */
    public CompletableFuture<Response> getAllOk() {
        final String acceptTypeMedia = "";
        final Class<Response> responseObjectClass = Response.class;
        // Building waits until get() is called, which follows at once, so each getAllOk call sends
        // its own request.
        final Supplier<CompletableFuture<Response>> httpCallSupplier =
                () -> getAllOkHttpRequest(
                        this.tenantId,
                        acceptTypeMedia)
                        .execute().thenApply(response -> response.deserialize(responseObjectClass));
        // An exception thrown while deserializing inside thenApply fails the returned future
        // rather than being thrown here.
        return httpCallSupplier.get();
    }
    /**
     * Protected and returns the Request without sending it, so a subclass can reuse or override
     * its construction.
     */
    protected Request getAllOkHttpRequest(String tenantId, String acceptType) {
        // GET to /launch/health under uri, carrying the tenant header, the accept type and the
        // stored auth provider.
        return client.target(this.uri)
            .path("/launch/health")
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
    }

}
