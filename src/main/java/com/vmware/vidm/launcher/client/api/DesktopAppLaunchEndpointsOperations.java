/*
 * Wraps three launcher desktop-app endpoints: an SP-initiated launch lookup by resource name, and
 * two calls to the same resource path keyed by a UUID. One of those is a GET; the other is a POST
 * that carries a request body. Each public method hands the stored tenant, the media types and its
 * arguments to a protected builder that returns an unsent Request. The public method then executes
 * that request and deserializes the reply. Instances are immutable: the with, for and disable
 * methods return copies with one of the six final fields replaced.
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
import com.vmware.vidm.launcher.ResourceLaunchRequestMediaType;
import com.vmware.vidm.launcher.ResourceLaunchResponseMediaType;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "launcher", version = Version.V3_0)
public class DesktopAppLaunchEndpointsOperations {

    private static final Logger log = LoggerFactory.getLogger(
            DesktopAppLaunchEndpointsOperations.class);
    /**
     * Base address for all three endpoints; each builder adds its own path template onto it.
     */
    protected final URI uri;
    
    /**
     * Value of the x-tenant-id header on every request built here; null when no constructor or
     * forTenant call supplied one.
     */
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    /**
     * All shorter constructors delegate to the six-argument one, filling each value they do not
     * take with null.
     */
    public DesktopAppLaunchEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    /**
     * A literal null third argument fits this overload and the String one, so it does not compile
     * without a cast.
     */
    public DesktopAppLaunchEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public DesktopAppLaunchEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * Takes only a tenant, leaving both the auth provider and the cache client null.
     */
    public DesktopAppLaunchEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public DesktopAppLaunchEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * Parameter order is auth, cache, tenant, metrics; every delegating constructor and copy
     * method follows it.
     */
    public DesktopAppLaunchEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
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
     * Points the copy at another base URI while keeping client, auth, cache, tenant and metrics.
     */
    @Nonnull
    public DesktopAppLaunchEndpointsOperations forUri(@Nonnull URI uri) {
        return new DesktopAppLaunchEndpointsOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    /**
     * Swaps the HTTP client that creates targets; the same uri and headers are used with it.
     */
    @Nonnull
    public DesktopAppLaunchEndpointsOperations using(@Nonnull HttpClient client) {
        return new DesktopAppLaunchEndpointsOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    /**
     * The copy's builders pass a null auth provider to each request.
     */
    @Nonnull
    public DesktopAppLaunchEndpointsOperations disableAuth() {
        return new DesktopAppLaunchEndpointsOperations(this.uri, this.client, null, this.cacheClient, this.tenantId, this.metricsPublisher);
    }

    /**
     * Replaces the tenant used in x-tenant-id. For example, forTenant("t2") on an instance with
     * tenant t1 returns a copy with t2, and the original still sends t1.
     */
    @Nonnull
    public DesktopAppLaunchEndpointsOperations forTenant(@Nonnull String tenantId) {
        return new DesktopAppLaunchEndpointsOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId, this.metricsPublisher);
    }

    @Nonnull
    public DesktopAppLaunchEndpointsOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new DesktopAppLaunchEndpointsOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
    }
    /**
     * Replaces only the metrics publisher; the other five fields are shared with the receiver.
     */
    public DesktopAppLaunchEndpointsOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new DesktopAppLaunchEndpointsOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, metricsPublisher);
    }

    /**
     * Copies with a null cache client and keeps everything else.
     */
    @Nonnull
    public DesktopAppLaunchEndpointsOperations disableEECache() {
        return new DesktopAppLaunchEndpointsOperations(this.uri, this.client, this.authProvider, null, this.tenantId, this.metricsPublisher);
    }


    /**
     * Wraps the nullable field, so callers get empty rather than null when no tenant is set.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }


    /**
     * Sets no Accept header and decodes the reply into the generic Response type itself, not into
     * a media class.
     */
    public CompletableFuture<Response> getResourceViewLaunchForSPInit(@Nonnull String resourceName) {
        final Class<Response> responseObjectClass = Response.class;
        // The supplier is invoked immediately below, so each call builds and sends a new request.
        // Decoding happens in thenApply, where a thrown exception fails the returned future.
        final Supplier<CompletableFuture<Response>> httpCallSupplier =
                () -> getResourceViewLaunchForSPInitHttpRequest(
                        this.tenantId,
                        resourceName)
                        .execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    /**
     * Returns an unsent Request; because it is protected, a subclass can reuse or override how the
     * request is assembled.
     */
    protected Request getResourceViewLaunchForSPInitHttpRequest(String tenantId, @Nonnull String resourceName) {
        // The {resourceName} placeholder is filled with the string form of the argument. For
        // example, "app1" targets /launch/desktop/app/sp-init/app1 under uri.
        return client.target(this.uri)
            .path("/launch/desktop/app/sp-init/{resourceName}")
            .resolveTemplate("resourceName", CodegenOperationsSupport.asString(resourceName))
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
    }


    /**
     * Reads launch info for one resource by its UUID with a GET, asking for the resource launch
     * response media type.
     */
    public CompletableFuture<ResourceLaunchResponseMediaType> retrieveResourceLaunchInfo(@Nonnull UUID id) {
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.resource.info.launch.response+json";
        final Class<ResourceLaunchResponseMediaType> responseObjectClass = ResourceLaunchResponseMediaType.class;
        // Tenant, accept type and id go to the builder, and the executed response is deserialized
        // into ResourceLaunchResponseMediaType.
        final Supplier<CompletableFuture<ResourceLaunchResponseMediaType>> httpCallSupplier =
                () -> retrieveResourceLaunchInfoHttpRequest(
                        this.tenantId,
                        acceptTypeMedia,
                        id)
                        .execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    /**
     * Shares its path with the POST builder further down; only the HTTP method, content type and
     * body tell the two requests apart.
     */
    protected Request retrieveResourceLaunchInfoHttpRequest(String tenantId, String acceptType, @Nonnull UUID id) {
        // The {id} placeholder receives the UUID's string form through
        // CodegenOperationsSupport.asString.
        return client.target(this.uri)
            .path("/launch/desktop/app/resource/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
    }


    /**
     * Same path and response type as retrieveResourceLaunchInfo, but sent as a POST whose body is
     * the given request media, labelled with the resource launch request media type.
     */
    public CompletableFuture<ResourceLaunchResponseMediaType> retrieveResourceLaunchInfoWithUserPassword(@Nonnull UUID id, ResourceLaunchRequestMediaType comVmwareVidmLauncherResourceLaunchRequestMediaType) {
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.resource.info.launch.response+json";
        final Class<ResourceLaunchResponseMediaType> responseObjectClass = ResourceLaunchResponseMediaType.class;
        // Passes content type, accept type, id and body to the builder in that order, matching the
        // builder's parameter list.
        final Supplier<CompletableFuture<ResourceLaunchResponseMediaType>> httpCallSupplier =
                () -> retrieveResourceLaunchInfoWithUserPasswordHttpRequest(
                        this.tenantId,
                        "application/vnd.vmware.horizon.manager.resource.info.launch.request+json",
                        acceptTypeMedia,
                        id, 
                        comVmwareVidmLauncherResourceLaunchRequestMediaType)
                        .execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }
    /**
     * The body parameter is typed as Object, so the builder accepts whatever the caller passes and
     * attaches it as is.
     */
    protected Request retrieveResourceLaunchInfoWithUserPasswordHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull UUID id, Object comVmwareVidmLauncherResourceLaunchRequestMediaType) {
        // Same target as the GET builder, with a content type and a body added and the method set
        // to POST.
        return client.target(this.uri)
            .path("/launch/desktop/app/resource/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(comVmwareVidmLauncherResourceLaunchRequestMediaType)
                .withContextForwardingEnabled(true);
    }

}
