/*
 * Writes and removes the tenant's titan-integration launcher configuration through two calls on
 * one path: a PUT carrying a TitanIntegrationConfigMedia body and a DELETE with no body. Each
 * public operation reads the stored tenant id and passes it to its protected request builder. It
 * then executes the request and converts the reply with deserialize(Response.class), completing
 * with a Response. Settings sit in final fields filled by the six-argument constructor, to which
 * every other constructor delegates with nulls, and the copy methods return a new instance with
 * one setting changed instead of mutating this one. Neither request sets an accept type.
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
import com.vmware.vidm.launcher.TitanIntegrationConfigMedia;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "launcher", version = Version.V3_0)
public class TitanIntegrationConfigOperations {
    
    private static final Logger log = LoggerFactory.getLogger(TitanIntegrationConfigOperations.class);
    
    protected final URI uri;
    /**
     * Nullable; becomes the x-tenant-id header value of both the PUT and the DELETE, and
     * getTenantId returns it wrapped in an Optional.
     */
    protected final String tenantId;
    /**
     * Nullable; attached to both requests through withAuthProvider, and null in the copy from
     * disableAuth.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Nullable; carried into every copy and cleared by disableEECache.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    
    public TitanIntegrationConfigOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null);
    }
    
    public TitanIntegrationConfigOperations(@Nonnull final URI uri, 
                                            @Nonnull final HttpClient client, 
                                            @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }
    
    public TitanIntegrationConfigOperations(@Nonnull final URI uri, 
                                            @Nonnull final HttpClient client, 
                                            @Nullable final AuthProvider authProvider,
                                            @Nullable final EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }
    
    /**
     * This overload and the AuthProvider one differ only in the third parameter type, so a bare
     * null third argument does not compile without a cast. The tenant id goes to the fifth slot of
     * the master constructor.
     */
    public TitanIntegrationConfigOperations(@Nonnull final URI uri,
                                            @Nonnull final HttpClient client,
                                            @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }
    
    /**
     * Has the same parameter count as the EECacheClient overload, so a literal null fourth
     * argument likewise needs a cast.
     */
    public TitanIntegrationConfigOperations(@Nonnull final URI uri,
                                            @Nonnull final HttpClient client,
                                            @Nullable final AuthProvider authProvider,
                                            @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }
    
    /**
     * This is the master constructor for this class.
     *
     * All other constructors delegate up to this constructor which actually 
     * stores the variables.
     *
     * @param uri The base URI for this service.
     * @param client The client to use.
     * @param authProvider The authentication method to use.
     * @param cacheClient The caching configuration.
     * @param tenantId The tenant to use.
     * @param metricsPublisher a MetricsPublisher
     */
    public TitanIntegrationConfigOperations(@Nonnull final URI uri,
                                            @Nonnull final HttpClient client,
                                            @Nullable final AuthProvider authProvider,
                                            @Nullable final EECacheClient cacheClient,
                                            @Nullable final String tenantId,
                                            @Nullable final MetricsPublisher metricsPublisher) {
        // The arguments are stored without null checks; a null client surfaces as a
        // NullPointerException only when one of the request builders calls client.target.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }
    
    /**
     * Return a TitanIntegrationConfigOperations like this one but with a different base URL.
     */
    @Nonnull
    public TitanIntegrationConfigOperations forUri(@Nonnull final URI uri) {
        // All other references are shared with the new instance, and this one is not modified.
        return new TitanIntegrationConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a TitanIntegrationConfigOperations like this one but with a different client.
     */
    @Nonnull
    public TitanIntegrationConfigOperations using(@Nonnull final HttpClient client) {
        return new TitanIntegrationConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a TitanIntegrationConfigOperations like this one but with no auth provider.
     */
    @Nonnull
    public TitanIntegrationConfigOperations disableAuth() {
        return new TitanIntegrationConfigOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a TitanIntegrationConfigOperations like this one but with a tenant id
     */
    @Nonnull 
    public TitanIntegrationConfigOperations forTenant(@Nonnull final String tenantId) {
        return new TitanIntegrationConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Returns a copy using the given auth provider for both the PUT and the DELETE; other settings
     * are kept.
     */
    @Nonnull
    public TitanIntegrationConfigOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new TitanIntegrationConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Unannotated, so null is accepted and gives a copy with no metrics publisher.
     */
    public TitanIntegrationConfigOperations withMetricsPublisher(final MetricsPublisher metricsPublisher) {
        return new TitanIntegrationConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    
    /**
     * Return a TitanIntegrationConfigOperations like this one but with the EE cache client disabled.
     */
    @Nonnull
    public TitanIntegrationConfigOperations disableEECache() {
        return new TitanIntegrationConfigOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }
    
    /**
     * Return the tenant id, if one is set.
     */
    public Optional<String> getTenantId() {
        // Empty for instances created through the two-argument, AuthProvider-only or
        // AuthProvider-plus-EECacheClient constructors, since each passes a null tenant id.
        return Optional.ofNullable(tenantId);
    }
    
    /**
     * Sends the configuration as the PUT body with the titan integration vendor JSON content type.
     * The supplier runs at once, so the request goes out during this call, and a failure while
     * deserializing completes the returned future exceptionally.
     */
    public CompletableFuture<Response> configureTitanIntegration(@Nonnull TitanIntegrationConfigMedia comVmwareVidmLauncherTitanIntegrationConfigMedia) {
       final Class<Response> responseObjectClass = Response.class;

       final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> configureTitanIntegrationHttpRequest(tenantId, "application/vnd.vmware.horizon.manager.launcher.config.titan.integration+json", comVmwareVidmLauncherTitanIntegrationConfigMedia).execute().thenApply(response -> response.deserialize(responseObjectClass));
       
       return httpCallSupplier.get(); 

    }
    /**
     * Takes the body as Object and the content type as a parameter. The path is fixed and matches
     * the DELETE below, and the tenant id travels in the x-tenant-id header rather than in the
     * path.
     */
    protected Request configureTitanIntegrationHttpRequest(String tenantId, String contentType,  @Nonnull Object comVmwareVidmLauncherTitanIntegrationConfigMedia) {
        return client.target(uri)
            .path("/launch/configs/tenant/titan-integration")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmLauncherTitanIntegrationConfigMedia)
            .withContextForwardingEnabled(true);
    }
    /**
     * Removes the configuration with a DELETE on the same path that configureTitanIntegration
     * writes to. It takes no arguments because the tenant comes from this instance, so call
     * forTenant first to target a different tenant.
     */
    public CompletableFuture<Response> deleteTitanIntegration() {
       final Class<Response> responseObjectClass = Response.class;

       final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> deleteTitanIntegrationHttpRequest(tenantId).execute().thenApply(response -> response.deserialize(responseObjectClass));
       
       return httpCallSupplier.get(); 

    }
    /**
     * Builds a request with no body, content type or accept header, only the tenant header, auth
     * provider, DELETE method and context forwarding.
     */
    protected Request deleteTitanIntegrationHttpRequest(String tenantId) {
        return client.target(uri)
            .path("/launch/configs/tenant/titan-integration")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
    }
}
