/*
 * Builds and sends HTTP requests for the launcher service's tenant configuration entries. In these
 * requests the tenant is named only by the x-tenant-id header, and the entry is named by a single
 * path segment. Each instance holds a fixed set of settings, and the fluent methods return a fresh
 * copy with one setting changed. Each public operation calls its protected request builder with
 * the stored tenant id, executes the request and maps the response body to the expected type in
 * the returned future. The three operations share one path and differ by HTTP method: DELETE, GET
 * and PUT.
 */
package com.vmware.vidm.launcher.client.api;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.launcher.LauncherTenantConfigMedia;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST APIs for accessing Launcher Service.
 */
@Gateway(service = "launcher", version = Version.V3_0)
public class LauncherTenantAdminConfigOperations { 
	private static final Logger log = LoggerFactory.getLogger(LauncherTenantAdminConfigOperations.class);
	
	
    /**
     * The fields are final and never reassigned. One instance can therefore be shared and
     * specialised through the fluent methods without affecting anyone else holding it.
     */
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    /**
     * The shorter constructors forward to the six-argument one, passing null for every setting
     * they omit.
     */
    public LauncherTenantAdminConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public LauncherTenantAdminConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public LauncherTenantAdminConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
       this(uri, client, authProvider, cacheClient, null, null);
    }

    public LauncherTenantAdminConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public LauncherTenantAdminConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * Stores each argument as given, with no checks. tenantId, authProvider, cacheClient and
     * metricsPublisher may be null.
     */
    public LauncherTenantAdminConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * This method and the ones below copy all six fields into a new instance, replacing only one
     * of them, so the receiver keeps its old configuration. For example, forTenant("t1") returns a
     * copy and leaves the original's tenant id untouched.
     */
    @Nonnull
    public LauncherTenantAdminConfigOperations forUri(@Nonnull URI uri) {
        return new LauncherTenantAdminConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantAdminConfigOperations using(@Nonnull HttpClient client) {
        return new LauncherTenantAdminConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Sets the auth provider to null, which is the value each request builder then passes to
     * withAuthProvider.
     */
    @Nonnull
    public LauncherTenantAdminConfigOperations disableAuth() {
        return new LauncherTenantAdminConfigOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantAdminConfigOperations forTenant(@Nonnull String tenantId) {
        return new LauncherTenantAdminConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantAdminConfigOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new LauncherTenantAdminConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public LauncherTenantAdminConfigOperations withMetricsPublisher(MetricsPublisher metricsPublisher){
        return new LauncherTenantAdminConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantAdminConfigOperations disableEECache() {
        return new LauncherTenantAdminConfigOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }

    /**
     * Empty when no tenant id was set through a constructor or through forTenant.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Delete launcher tenant config
     */
    public java.util.concurrent.CompletableFuture<Response> deleteLauncherTenantConfig(@Nonnull String configName) {
        // The supplier is built and invoked at once, so the request is sent during this call. An
        // error while building the request throws here, whereas a failure in deserialize completes
        // the returned future exceptionally. The whole response is deserialized as a Response, and
        // no Accept header is sent.
        final Class<Response> responseObjectClass = Response.class;
        final java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
            return deleteLauncherTenantConfigHttpRequest(this.tenantId,configName).execute().thenApply(response -> response.<Response>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Protected so a subclass can change the request, and because the public operation calls it
     * through this, an override takes effect. For configName "default" the path becomes
     * /launch/configs/config/tenant/default, and the tenant travels only in the x-tenant-id
     * header.
     */
    protected Request deleteLauncherTenantConfigHttpRequest(String tenantId, @Nonnull String configName) {
        return this.client.target(this.uri)
            .path("/launch/configs/config/tenant/{configName}")
            .resolveTemplate("configName", CodegenOperationsSupport.asString(configName))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
    }

    /**
     * Get launcher tenant config for name
     */
    public java.util.concurrent.CompletableFuture<LauncherTenantConfigMedia> getLauncherTenantConfig(@Nonnull String configName) {
        // Fetches the entry with GET. The Accept value is the tenant config media type, the same
        // string saveLauncherTenantConfig uses for both of its headers.
        final String acceptTypeMedia ="application/vnd.vmware.horizon.manager.launcher.tenant.config+json";
        final Class<LauncherTenantConfigMedia> responseObjectClass = LauncherTenantConfigMedia.class;
        final java.util.function.Supplier<java.util.concurrent.CompletableFuture<LauncherTenantConfigMedia>> httpCallSupplier = () -> {
            return getLauncherTenantConfigHttpRequest(this.tenantId,acceptTypeMedia,configName).execute().thenApply(response -> response.<LauncherTenantConfigMedia>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Adds an Accept header, unlike the delete builder. The path, tenant header, auth and context
     * forwarding are set the same way as in the other builders.
     */
    protected Request getLauncherTenantConfigHttpRequest(String tenantId, String acceptType, @Nonnull String configName) {
        return this.client.target(this.uri)
            .path("/launch/configs/config/tenant/{configName}")
            .resolveTemplate("configName", CodegenOperationsSupport.asString(configName))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }

    /**
     * Save a launcher tenant config
     */
    public java.util.concurrent.CompletableFuture<LauncherTenantConfigMedia> saveLauncherTenantConfig(@Nonnull String configName, @Nonnull LauncherTenantConfigMedia configMedia) {
        // The literal passed as contentType and the acceptTypeMedia passed as acceptType hold the
        // same string. The PUT therefore both sends and asks for a tenant config body, and the
        // reply is deserialized as LauncherTenantConfigMedia.
        final String acceptTypeMedia ="application/vnd.vmware.horizon.manager.launcher.tenant.config+json";
        final Class<LauncherTenantConfigMedia> responseObjectClass = LauncherTenantConfigMedia.class;
        final java.util.function.Supplier<java.util.concurrent.CompletableFuture<LauncherTenantConfigMedia>> httpCallSupplier = () -> {
            return saveLauncherTenantConfigHttpRequest(this.tenantId,"application/vnd.vmware.horizon.manager.launcher.tenant.config+json",acceptTypeMedia,configName, configMedia).execute().thenApply(response -> response.<LauncherTenantConfigMedia>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * configMedia is typed Object, so this builder accepts any body; only the public method
     * restricts callers to LauncherTenantConfigMedia. The PUT goes to the same path as get and
     * delete, so it targets the same entry by name.
     */
    protected Request saveLauncherTenantConfigHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull String configName, @Nonnull Object configMedia) {
        return this.client.target(this.uri)
            .path("/launch/configs/config/tenant/{configName}")
            .resolveTemplate("configName", CodegenOperationsSupport.asString(configName))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(configMedia)
            .withContextForwardingEnabled(true);
    }

    
}
