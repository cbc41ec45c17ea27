/*
 * Queries the health endpoints of the analytics service over HTTP. Settings live in final fields:
 * the base URI, the HTTP client, and an optional auth provider, cache client, tenant and metrics
 * publisher. The with/for/disable methods return new instances with one setting replaced. Each of
 * the five public getters pairs with a protected builder: the getter passes the tenant and an
 * Accept type to its builder, executes the GET request asynchronously and maps the body to a
 * String. The five requests differ only in their path under /AUDIT/API/1.0/REST/system/health and
 * in their Accept type.
 */
package com.vmware.vidm.analytics;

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

@Gateway(service = "analytics", version = Version.V3_0)
public class HealthOperations {

    
    private static final Logger log = LoggerFactory.getLogger(HealthOperations.class);
    
    /**
     * Base address given to client.target; each builder appends its own health path.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every health request; null unless a tenant-taking
     * constructor or forTenant set it.
     */
    protected final String tenantId;
    /**
     * Passed to withAuthProvider in every builder; null when none was given or after disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Carried unchanged into derived instances; disableEECache yields one where it is null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    
    /**
     * Shorter constructors delegate to the six-argument one, using null for each omitted setting.
     */
    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null /* authProvider */, null /* cacheClient */, null /* tenant */, null /* metricsPublisher */);
    }

    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client,  authProvider, null /* cacheClient */, null /* tenant */, null /* metricsPublisher */);
    }

    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client,  authProvider, cacheClient, null /* tenant */, null /* metricsPublisher */);
    }

    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        this(uri, client,  null /* authProvider */, null /* cacheClient */, tenantId, null /* metricsPublisher */);
    }

    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client,  authProvider, null /* cacheClient */, tenantId, null /* metricsPublisher */);
    }

    /**
     * The only constructor that assigns fields; every derived-instance method calls it, so a new
     * field must be added here and passed along by each of them.
     */
    @SuppressWarnings("unused")
    public HealthOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Returns a new instance pointed at another base URI; this instance is left as it was.
     */
    @Nonnull
    public HealthOperations forUri(@Nonnull URI uri) {
        return new HealthOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public HealthOperations using(@Nonnull HttpClient client) {
        return new HealthOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Requests built by the returned instance carry a null auth provider.
     */
    @Nonnull
    public HealthOperations disableAuth() {
        return new HealthOperations(uri, client,  null /* authProvider */, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * The new tenant becomes the x-tenant-id header for all five endpoints of the returned
     * instance.
     */
    @Nonnull
    public HealthOperations forTenant(@Nonnull String tenantId) {
        return new HealthOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public HealthOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new HealthOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public HealthOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new HealthOperations(uri, client,  authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Only the cache client is dropped; URI, client, auth, tenant and metrics publisher are kept.
     */
    @Nonnull
    public HealthOperations disableEECache() {
        return new HealthOperations(uri, client,  authProvider, null /* cacheClient */, tenantId, metricsPublisher);
    }

    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * getAllOk
     */
    public CompletableFuture<String> getAllOk() {
        // Accepts any media type, as heartbeat and ready do; getHealth and getEnhancedHealth ask
        // for application/json instead. In both cases the body is returned as a String.
        String acceptType = "*/*";
        Class<String> responseObjectClass = String.class;
        // Invoked at once, so the GET is issued when getAllOk is called. A failed execution skips
        // the thenApply mapping and leaves the returned future completed exceptionally.
        final Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
         return getAllOkHttpRequest(tenantId, acceptType).execute().thenApply(
           response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Builds the allOk request without sending it; the method is protected, so a subclass can
     * adjust the request before it runs.
     */
    protected Request getAllOkHttpRequest(String tenantId, String acceptType) {
        return client.target(uri) //
                .path("/AUDIT/API/1.0/REST/system/health/allOk")//
                .request() //
                .withHeader("x-tenant-id", tenantId) //
                .withAccept(acceptType) //
                .withAuthProvider(authProvider) //
                .withHttpMethod(HttpMethod.GET) //
                .withContextForwardingEnabled(true);
    }
    
    /**
     * getEnhancedHealth
     */
    public CompletableFuture<String> getEnhancedHealth() {
        // Asks for JSON, but the body is still returned as a raw String for the caller to parse.
        String acceptType = "application/json";
        Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
         return getEnhancedHealthHttpRequest(tenantId, acceptType).execute().thenApply(
           response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Same builder shape as the others, aimed at the enhanced sub-path.
     */
    protected Request getEnhancedHealthHttpRequest(String tenantId, String acceptType) {
        return client.target(uri) //
                .path("/AUDIT/API/1.0/REST/system/health/enhanced")//
                .request() //
                .withHeader("x-tenant-id", tenantId) //
                .withAccept(acceptType) //
                .withAuthProvider(authProvider) //
                .withHttpMethod(HttpMethod.GET) //
                .withContextForwardingEnabled(true);
    }
    
    /**
     * getHealth
     */
    public CompletableFuture<String> getHealth() {
        // Targets the health root itself; the other four paths add a suffix to it.
        String acceptType = "application/json";
        Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
         return getHealthHttpRequest(tenantId, acceptType).execute().thenApply(
           response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * The health root path is a prefix of the other four paths, so a change to it should be
     * applied to all five builders.
     */
    protected Request getHealthHttpRequest(String tenantId, String acceptType) {
        return client.target(uri) //
                .path("/AUDIT/API/1.0/REST/system/health")//
                .request() //
                .withHeader("x-tenant-id", tenantId) //
                .withAccept(acceptType) //
                .withAuthProvider(authProvider) //
                .withHttpMethod(HttpMethod.GET) //
                .withContextForwardingEnabled(true);
    }
    
    /**
     * getHeartbeat
     */
    public CompletableFuture<String> getHeartbeat() {
        // Accepts any media type, like allOk and ready.
        String acceptType = "*/*";
        Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
         return getHeartbeatHttpRequest(tenantId, acceptType).execute().thenApply(
           response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Builds the heartbeat GET; the tenantId parameter, not the field, goes into the header.
     */
    protected Request getHeartbeatHttpRequest(String tenantId, String acceptType) {
        return client.target(uri) //
                .path("/AUDIT/API/1.0/REST/system/health/heartbeat")//
                .request() //
                .withHeader("x-tenant-id", tenantId) //
                .withAccept(acceptType) //
                .withAuthProvider(authProvider) //
                .withHttpMethod(HttpMethod.GET) //
                .withContextForwardingEnabled(true);
    }
    
    /**
     * getReady
     */
    public CompletableFuture<String> getReady() {
        // Accepts any media type; the readiness body is mapped to a String without being
        // interpreted.
        String acceptType = "*/*";
        Class<String> responseObjectClass = String.class;
        final Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
         return getReadyHttpRequest(tenantId, acceptType).execute().thenApply(
           response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Builds the ready GET with the same headers, auth provider and context forwarding as the
     * other four builders.
     */
    protected Request getReadyHttpRequest(String tenantId, String acceptType) {
        return client.target(uri) //
                .path("/AUDIT/API/1.0/REST/system/health/ready")//
                .request() //
                .withHeader("x-tenant-id", tenantId) //
                .withAccept(acceptType) //
                .withAuthProvider(authProvider) //
                .withHttpMethod(HttpMethod.GET) //
                .withContextForwardingEnabled(true);
    }
    
}
