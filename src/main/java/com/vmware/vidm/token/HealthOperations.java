/*
 * Checks the token service's health through two GET endpoints, /token/health and
 * /token/health/ready. Each asks for text/plain and returns the body deserialized as a Boolean
 * inside a CompletableFuture. An instance holds the target URI, the HTTP client, and an optional
 * auth provider, cache client, tenant id and metrics publisher, plus a retry flag. The copy
 * methods return a new instance with one of these replaced, leaving the receiver unchanged. Each
 * public call delegates to its protected request builder, which applies the shared header, auth,
 * forwarding and retry settings, then executes the request and maps the reply.
 */
package com.vmware.vidm.token;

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

@Gateway(service = "token", version =Version.V3_0)
public class HealthOperations {

    private static final Logger log = LoggerFactory.getLogger(HealthOperations.class);

    /**
     * This is the retry value the shorter constructors pass, so health checks are built without
     * retry unless it is requested explicitly.
     */
    private static final boolean NO_RETRY = false;

    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * This field is not final, but the full constructor is its only writer; withRetryEnabled
     * creates a new instance carrying the new value.
     */
    protected boolean retryEnabled = false;

    

    /**
     * The shorter constructors delegate to the full one, with null standing in for each
     * collaborator they omit.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);

    }

    public  HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }
    
    public  HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }
    
    public  HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }
    
    public  HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);    
    }
    
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Every other constructor and copy method calls this one, which stores each argument as given
     * and validates none of them.
     */
    public HealthOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;

    }

    /**
     * The copy changes only the URI, keeping the auth, cache, tenant, metrics and retry settings;
     * calling h.forUri(u) leaves h pointing at its old URI.
     */
    @Nonnull
    public HealthOperations forUri(@Nonnull final URI uri) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public HealthOperations using(@Nonnull final HttpClient client) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * Requests from the copy pass a null auth provider to withAuthProvider.
     */
    @Nonnull
    public HealthOperations disableAuth() {
        return new HealthOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    /**
     * The copy sends the given tenant id in x-tenant-id on both health requests.
     */
    @Nonnull
    public HealthOperations forTenant(@Nonnull final String tenantId) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public HealthOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    

    public HealthOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    /**
     * The value given here decides, in the copy, whether both health request builders call
     * enableRetry.
     */
    public HealthOperations withRetryEnabled(final boolean retryEnabled) {
        return new HealthOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }
    
    
    /**
     * The copy has no cache client; its other settings match the receiver's.
     */
    @Nonnull
    public HealthOperations disableEECache() {
        return new HealthOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    /**
     * This gives an empty Optional when no tenant id was set.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * The accept type is fixed as text/plain. The supplier is called straight away, so the request
     * is built synchronously and an exception while building it is thrown from this call. The body
     * is deserialized as Boolean and returned through the future.
     */
    public CompletableFuture<Boolean> getAllOk() {
        String acceptType = "text/plain";
        Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return getAllOkHttpRequest(this.tenantId, acceptType)
                .execute()
                .thenApply(response -> {
                    return (Boolean) response.deserialize(responseObjectClass);
                });
        };
        return httpCallSupplier.get();
        
    }

    /**
     * The request targets this.uri plus /token/health, with the given accept type, the tenant id
     * passed in as x-tenant-id, the auth provider and context forwarding. Because it is protected
     * and takes the tenant id as an argument, a subclass can reuse or adjust it.
     */
    protected Request getAllOkHttpRequest(String tenantId,String acceptType) {
        
        Request request =  this.client.target(this.uri)
                .path("/token/health")
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
        // retry is only applied to GET requests
        if("GET".equals(HttpMethod.GET.name())) {
            // The GET check is always satisfied here, so retryEnabled alone decides: true swaps in
            // the request returned by enableRetry, and false keeps the original.
            if(retryEnabled) {
                request = request.enableRetry();
            }
        }      
                
        return request;
    }


    /**
     * This works exactly like getAllOk but targets the readiness path, again with a text/plain
     * accept type and a Boolean result built synchronously before the future is returned.
     */
    public CompletableFuture<Boolean> getServiceReady() {
        String acceptType = "text/plain";
        Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return getServiceReadyHttpRequest(this.tenantId, acceptType)
                .execute()
                .thenApply(response -> {
                    return (Boolean) response.deserialize(responseObjectClass);
                });
        };
        return httpCallSupplier.get();
        
    }

    /**
     * This builds the same request as getAllOkHttpRequest except for the path /token/health/ready,
     * so a change to headers or auth made in one builder must also be made in the other.
     */
    protected Request getServiceReadyHttpRequest(String tenantId,String acceptType) {
        
        Request request =  this.client.target(this.uri)
                .path("/token/health/ready")
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
        // retry is only applied to GET requests
        if("GET".equals(HttpMethod.GET.name())) {
            // As with the other health request, retry is enabled exactly when retryEnabled is
            // true.
            if(retryEnabled) {
                request = request.enableRetry();
            }
        }      
                
        return request;
    }


}
