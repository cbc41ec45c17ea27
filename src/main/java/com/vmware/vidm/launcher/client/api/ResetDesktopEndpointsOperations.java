/*
 * Triggers a desktop reset on the launcher service for one resource, identified by UUID, and
 * returns the service's ResetDesktopResult. An instance holds connection settings that never
 * change, and the fluent methods return copies with one setting replaced. resetDesktop passes the
 * stored tenant id and the UUID to a protected request builder, executes a GET and deserializes
 * the body in the returned future.
 */
package com.vmware.vidm.launcher.client.api;

import com.vmware.horizon.catalog.rest.media.view.ResetDesktopResult;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for reset desktop
 */
@Gateway(service = "launcher", version = Version.V3_0)
public class ResetDesktopEndpointsOperations { 
	private static final Logger log = LoggerFactory.getLogger(ResetDesktopEndpointsOperations.class);
	
	
    /**
     * Assigned only in the six-argument constructor. Copies made by the fluent methods read these
     * fields, so this instance itself never changes.
     */
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    /**
     * A delegating constructor: every setting it does not take is passed as null to the full
     * constructor.
     */
    public ResetDesktopEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public ResetDesktopEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public ResetDesktopEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
       this(uri, client, authProvider, cacheClient, null, null);
    }

    public ResetDesktopEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public ResetDesktopEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    public ResetDesktopEndpointsOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient, @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Each of these methods returns a new instance that keeps five fields and replaces one.
     * disableAuth and disableEECache replace theirs with null.
     */
    @Nonnull
    public ResetDesktopEndpointsOperations forUri(@Nonnull URI uri) {
        return new ResetDesktopEndpointsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ResetDesktopEndpointsOperations using(@Nonnull HttpClient client) {
        return new ResetDesktopEndpointsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ResetDesktopEndpointsOperations disableAuth() {
        return new ResetDesktopEndpointsOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ResetDesktopEndpointsOperations forTenant(@Nonnull String tenantId) {
        return new ResetDesktopEndpointsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ResetDesktopEndpointsOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new ResetDesktopEndpointsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public ResetDesktopEndpointsOperations withMetricsPublisher(MetricsPublisher metricsPublisher){
        return new ResetDesktopEndpointsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public ResetDesktopEndpointsOperations disableEECache() {
        return new ResetDesktopEndpointsOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }

    /**
     * Empty when no tenant id was given. In that case null is what resetDesktopHttpRequest passes
     * as the x-tenant-id header value.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * reset desktop
     */
    public java.util.concurrent.CompletableFuture<ResetDesktopResult> resetDesktop(@Nonnull java.util.UUID resourceUuid) {
        // The Accept value names the reset desktop media type, and the body is deserialized as
        // ResetDesktopResult. The supplier is invoked immediately, so the request leaves during
        // this call. Errors while building the request throw here, while deserialize errors
        // complete the returned future exceptionally.
        final String acceptTypeMedia ="application/vnd.vmware.horizon.manager.resetdesktop+json";
        final Class<ResetDesktopResult> responseObjectClass = ResetDesktopResult.class;
        final java.util.function.Supplier<java.util.concurrent.CompletableFuture<ResetDesktopResult>> httpCallSupplier = () -> {
            return resetDesktopHttpRequest(this.tenantId,acceptTypeMedia,resourceUuid).execute().thenApply(response -> response.<ResetDesktopResult>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * The UUID is turned into a path segment through CodegenOperationsSupport.asString, so for a
     * UUID u the path becomes /launch/desktop/reset/ followed by that string. The tenant header,
     * Accept, auth provider and GET method are then set before context forwarding. Because the
     * builder is protected, a subclass may adjust the request, and resetDesktop calls the override
     * through this.
     */
    protected Request resetDesktopHttpRequest(String tenantId, String acceptType, @Nonnull java.util.UUID resourceUuid) {
        return this.client.target(this.uri)
            .path("/launch/desktop/reset/{resourceUuid}")
            .resolveTemplate("resourceUuid", CodegenOperationsSupport.asString(resourceUuid))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }

    
}
