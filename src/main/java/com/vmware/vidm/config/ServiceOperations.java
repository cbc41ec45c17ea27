/*
 * Wraps the cds service's /cds/services endpoints (delete, list all, get one, register) as
 * asynchronous calls that return deserialized media objects. Each public operation picks its
 * accept media type, asks a protected builder to assemble a Request on the shared HttpClient
 * against the base URI, executes it and maps the response with deserialize. Instances never change
 * after construction: every factory method returns a new copy with one setting replaced and the
 * rest shared. Only getService consults the EE cache, and only when a cache client is present; it
 * falls back to HTTP on a miss or a failed lookup.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.eecache.KeyBuilder;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "cds", version = Version.V3_0)
public class ServiceOperations {

    /**
     * Used only by getService, to record failed cache reads before they are treated as misses.
     */
    private static final Logger log = LoggerFactory.getLogger(ServiceOperations.class);

    /**
     * Base URI for every request; each builder appends its /cds/services path to it.
     */
    protected final URI uri;
    /**
     * May be null; it is sent as the x-tenant-id header and folded into the getService cache key,
     * so cached entries are kept apart per tenant.
     */
    protected final String tenantId;

    /**
     * May be null, for example after disableAuth; it is handed as-is to withAuthProvider on every
     * request.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * When null, getService skips the cache entirely and sends x-vidm-eecache-enabled as "false".
     */
    protected final EECacheClient cacheClient;

    /**
     * Only reached on getService's cache path, where it is passed to the cache metrics helper.
     */
    protected final MetricsPublisher metricsPublisher;

    //*****************************************CONSTRUCTORS******************************************//
    // constructors BEGIN
    public ServiceOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        // Each shorter constructor delegates to the six-argument one and fills every collaborator
        // it omits with null.
        this(uri, client, null, null, null, null);
    }

    public ServiceOperations(@Nonnull URI uri, @Nonnull HttpClient client,
                           @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public ServiceOperations(@Nonnull URI uri, @Nonnull HttpClient client,
                           @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    public ServiceOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public ServiceOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider,
                           @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    public ServiceOperations(@Nonnull URI uri, @Nonnull HttpClient client,
                           @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient,
                           @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        // Stores the arguments without null checks, so the @Nonnull annotations are not enforced
        // here.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }
    // constructors END

    //*****************************************FACTORY METHODS***************************************//
    @Nonnull
    public ServiceOperations forUri(@Nonnull URI uri) {
        // Copies every field except the URI, leaving this instance untouched; calls can be
        // chained, e.g. ops.forTenant("t1").disableEECache() yields a third instance.
        return new ServiceOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ServiceOperations using(@Nonnull HttpClient client) {
        return new ServiceOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ServiceOperations disableAuth() {
        // The copy builds each request with withAuthProvider(null).
        return new ServiceOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ServiceOperations forTenant(@Nonnull String tenantId) {
        return new ServiceOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ServiceOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new ServiceOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public ServiceOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new ServiceOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }
    @Nonnull
    public ServiceOperations disableEECache() {
        // With a null cache client the copy's getService goes straight to HTTP.
        return new ServiceOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }

    //***************************************END FACTORY METHODS*************************************//

    public Optional<String> getTenantId() {
        // Empty when the instance was built without a tenant.
        return Optional.ofNullable(tenantId);
    }

    //******************************API Starting Point*****************************//

    /**
    * Asynchronously deletes service.
    *
    * @return RootMedia
    */
    public CompletableFuture<RootMedia> deleteService(@Nonnull String service) {
        // Concatenates to "application/vnd.vmware.vidm.cds.root+json".
        String acceptTypeMedia = "application/vnd" + "." + "vmware" + "." + "vidm" + "." + "cds" + "." + "root+json";

        final Class<RootMedia> responseObjectClass = RootMedia.class;

        // The supplier defers the call; if execute or deserialize fails, the returned future
        // completes exceptionally rather than throwing here.
        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        deleteServiceHttpRequest(tenantId, acceptTypeMedia, service)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /*
    | This method prepares the container for the HTTP request.
    */
    protected Request deleteServiceHttpRequest(String tenantId, String acceptType, @Nonnull String service) {

        // Resolves {service} through asString, so a value of "abc" targets uri +
        // "/cds/services/abc"; the tenant header is set even when tenantId is null.
        return client.target(uri)
            .path("/cds/services/{service}")
            
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            
            .request()
            .withHeader("x-tenant-id", tenantId)
            
            
            
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);

    }

    /**
    * Asynchronously retrieves all service.
    *
    * @return ServiceListMedia
    */
    public CompletableFuture<ServiceListMedia> getAllServices() {
        // Concatenates to "application/vnd.vmware.vidm.cds.service.list+json".
        String acceptTypeMedia = "application/vnd" + "." + "vmware" + "." + "vidm" + "." + "cds" + "." + "service" + "." + "list+json";

        final Class<ServiceListMedia> responseObjectClass = ServiceListMedia.class;

        Supplier<CompletableFuture<ServiceListMedia>> httpCallSupplier = () ->
        getAllServicesHttpRequest(tenantId, acceptTypeMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /*
    | This method prepares the container for the HTTP request.
    */
    protected Request getAllServicesHttpRequest(String tenantId, String acceptType) {

        // Plain GET with no template variables and no body.
        return client.target(uri)
            .path("/cds/services")
            
            
            
            .request()
            .withHeader("x-tenant-id", tenantId)
            
            
            
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

    }

    /**
    * Asynchronously retrieves service.
    *
    * @return ServiceMedia
    */
    public CompletableFuture<ServiceMedia> getService(@Nonnull String service) {
        String acceptTypeMedia = "application/vnd" + "." + "vmware" + "." + "vidm" + "." + "cds" + "." + "service+json";

        // Computed up front because it serves both as the cache lookup key and as a request header
        // on the HTTP fallback.
        String cacheKey = getServiceCacheKey(tenantId, acceptTypeMedia, service);
        
        final Class<ServiceMedia> responseObjectClass = ServiceMedia.class;

        // Invoked only when no cached value is used, so a cache hit sends no HTTP request.
        Supplier<CompletableFuture<ServiceMedia>> httpCallSupplier = () ->
        getServiceHttpRequest(tenantId, cacheKey, acceptTypeMedia, service)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        if (cacheClient != null) {
            // Built from an empty prefix plus the key template, and used only to label the cache
            // metrics.
            String cacheKeySpace = CodegenOperationsSupport
                .getKeySpace("", "GET-SERVICE--{x-accept-type}--{service}");
            // A cached value that is not a ServiceMedia makes the cast throw; exceptionally below
            // turns that into an empty result, so it is handled like a miss.
            return cacheClient.getQuietly(cacheKey)
                .thenApply(optional -> optional.map(ServiceMedia.class::cast))
                .exceptionally(e -> {
                    // Swallowing the error turns a failing cache into a miss instead of a failed
                    // call.
                    log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                    return Optional.empty();
                })
                
                .thenCompose(optional -> CodegenOperationsSupport
                        .publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optional)
                        .map(CompletableFuture::completedFuture)
                        .orElseGet(httpCallSupplier));
        }
        else {
            // Without a cache client every call goes over HTTP.
            return httpCallSupplier.get();
        }
    }

    /**
     * Static, so the same key can be built without an instance; it combines the service variable,
     * GET, the accept type and the tenant, so two tenants asking for one service get different
     * keys.
     */
    public static String getServiceCacheKey(String tenantId, String acceptType, @Nonnull String service) {
        return new KeyBuilder("GET-SERVICE--{x-accept-type}--{service}")
            
            .withVariable("service", service)
            
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    /*
    | This method prepares the container for the HTTP request.
    */
    protected Request getServiceHttpRequest(String tenantId, String cacheKey, String acceptType, @Nonnull String service) {

        // Same path as delete, plus headers carrying the cache key and whether this instance has a
        // cache client at the time the request is built.
        return client.target(uri)
            .path("/cds/services/{service}")
            
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            
            .request()
            .withHeader("x-tenant-id", tenantId)
            
            
            
            .withAccept(acceptType)
            .withHeader("x-vidm-eecache-key", cacheKey)
            .withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null))
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

    }

    /**
    * Asynchronously registers service.
    *
    * @return ServiceMedia
    */
    public CompletableFuture<ServiceMedia> registerService(@Nonnull ServiceMedia serviceMedia) {
        // Resolves to "application/vnd.vmware.vidm.cds.service+json", the same string used as the
        // request's content type below.
        String acceptTypeMedia = "application/vnd" + "." + "vmware" + "." + "vidm" + "." + "cds" + "." + "service+json";

        final Class<ServiceMedia> responseObjectClass = ServiceMedia.class;

        // The content type is rebuilt inline from the same parts, so request and response share
        // one media type.
        Supplier<CompletableFuture<ServiceMedia>> httpCallSupplier = () ->
        registerServiceHttpRequest(tenantId, "application/vnd" + "." + "vmware" +
            "." + "vidm" + "." + "cds" + "." + "service+json", acceptTypeMedia, serviceMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /*
    | This method prepares the container for the HTTP request.
    */
    protected Request registerServiceHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull Object serviceMedia) {

        // POST whose body is the given object; the parameter is typed Object, so the builder
        // applies no type check to it.
        return client.target(uri)
            .path("/cds/services")
            
            
            
            .request()
            .withHeader("x-tenant-id", tenantId)
            
            
            
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(serviceMedia)
            .withContextForwardingEnabled(true);

    }

}
