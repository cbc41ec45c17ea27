/*
 * Builds and sends HTTP requests for launcher tenant configuration entries where both the tenant
 * and the entry name are path segments. The instance's own tenant id is still sent separately in
 * the x-tenant-id header. Instances never change; each fluent method returns a new copy with one
 * setting replaced. Each public operation passes the stored tenant id and its arguments to a
 * protected request builder, executes the request and deserializes the body in the returned
 * future. Delete, get and save use DELETE, GET and PUT on the same path template.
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
public class LauncherTenantConfigOperations { 
	private static final Logger log = LoggerFactory.getLogger(LauncherTenantConfigOperations.class);
	
	
    /**
     * Final fields, set once by the six-argument constructor. The fluent methods read them to
     * build copies and never alter this instance.
     */
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    /**
     * Each shorter constructor delegates to the full one, filling every setting it does not take
     * with null.
     */
    public LauncherTenantConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public LauncherTenantConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public LauncherTenantConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
       this(uri, client, authProvider, cacheClient, null, null);
    }

    public LauncherTenantConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public LauncherTenantConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * No argument is checked. Nullable settings are stored as null and handed on as null to the
     * request builders.
     */
    public LauncherTenantConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * forUri, using, forTenant, withAuthProvider and withMetricsPublisher each return a new
     * instance with exactly one field replaced. disableAuth and disableEECache do the same,
     * replacing their field with null. The receiver keeps its settings, so calls can be chained
     * from a shared base instance.
     */
    @Nonnull
    public LauncherTenantConfigOperations forUri(@Nonnull URI uri) {
        return new LauncherTenantConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantConfigOperations using(@Nonnull HttpClient client) {
        return new LauncherTenantConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantConfigOperations disableAuth() {
        return new LauncherTenantConfigOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantConfigOperations forTenant(@Nonnull String tenantId) {
        return new LauncherTenantConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantConfigOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new LauncherTenantConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public LauncherTenantConfigOperations withMetricsPublisher(MetricsPublisher metricsPublisher){
        return new LauncherTenantConfigOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public LauncherTenantConfigOperations disableEECache() {
        return new LauncherTenantConfigOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }

    /**
     * Wraps the stored tenant id and is empty when it was never set. This is the x-tenant-id
     * header value, not the tenant argument the operations place in the path.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Delete launcher tenant config
     */
    public java.util.concurrent.CompletableFuture<Response> deleteLauncherTenantConfig(@Nonnull String tenant, @Nonnull String configName) {
        // The request is built and executed as soon as this method runs, because the supplier is
        // invoked right away. Two tenant values take part: the tenant argument selects the path,
        // while this.tenantId goes into the header, and the two may differ.
        final Class<Response> responseObjectClass = Response.class;
        final java.util.function.Supplier<java.util.concurrent.CompletableFuture<Response>> httpCallSupplier = () -> {
            return deleteLauncherTenantConfigHttpRequest(this.tenantId,tenant, configName).execute().thenApply(response -> response.<Response>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Resolves both templates; for tenant "t1" and configName "default" the path is
     * /launch/configs/config/tenant/t1/default. Because it is protected, it can be overridden, and
     * the public method picks up the override through this. No Accept header is set, and the
     * response is deserialized as Response.
     */
    protected Request deleteLauncherTenantConfigHttpRequest(String tenantId, @Nonnull String tenant, @Nonnull String configName) {
        return this.client.target(this.uri)
            .path("/launch/configs/config/tenant/{tenant}/{configName}")
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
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
    public java.util.concurrent.CompletableFuture<LauncherTenantConfigMedia> getTenantConfig(@Nonnull String tenant, @Nonnull String configName) {
        // The fetch uses GET with Accept set to the tenant config media type, and the body is
        // mapped to LauncherTenantConfigMedia. A deserialize failure completes the returned future
        // exceptionally rather than throwing from this method.
        final String acceptTypeMedia ="application/vnd.vmware.horizon.manager.launcher.tenant.config+json";
        final Class<LauncherTenantConfigMedia> responseObjectClass = LauncherTenantConfigMedia.class;
        final java.util.function.Supplier<java.util.concurrent.CompletableFuture<LauncherTenantConfigMedia>> httpCallSupplier = () -> {
            return getTenantConfigHttpRequest(this.tenantId,acceptTypeMedia,tenant, configName).execute().thenApply(response -> response.<LauncherTenantConfigMedia>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Handles the path and header the same way as the delete builder, and also sets the Accept
     * header.
     */
    protected Request getTenantConfigHttpRequest(String tenantId, String acceptType, @Nonnull String tenant, @Nonnull String configName) {
        return this.client.target(this.uri)
            .path("/launch/configs/config/tenant/{tenant}/{configName}")
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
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
    public java.util.concurrent.CompletableFuture<LauncherTenantConfigMedia> saveLauncherTenantConfig(@Nonnull String tenant, @Nonnull String configName, @Nonnull LauncherTenantConfigMedia configMedia) {
        // The literal passed as contentType and acceptTypeMedia hold the same media type, so the
        // PUT both declares and requests tenant config JSON.
        final String acceptTypeMedia ="application/vnd.vmware.horizon.manager.launcher.tenant.config+json";
        final Class<LauncherTenantConfigMedia> responseObjectClass = LauncherTenantConfigMedia.class;
        final java.util.function.Supplier<java.util.concurrent.CompletableFuture<LauncherTenantConfigMedia>> httpCallSupplier = () -> {
            return saveLauncherTenantConfigHttpRequest(this.tenantId,"application/vnd.vmware.horizon.manager.launcher.tenant.config+json",acceptTypeMedia,tenant, configName, configMedia).execute().thenApply(response -> response.<LauncherTenantConfigMedia>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * The body parameter is declared as Object, so only the public method limits it to
     * LauncherTenantConfigMedia. The tenant path segment comes from the tenant argument, not from
     * this.tenantId, which only fills the header. The request carries both Accept and Content-Type
     * headers and the body, ahead of context forwarding, just as the other builders order their
     * calls.
     */
    protected Request saveLauncherTenantConfigHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull String tenant, @Nonnull String configName, @Nonnull Object configMedia) {
        return this.client.target(this.uri)
            .path("/launch/configs/config/tenant/{tenant}/{configName}")
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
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
