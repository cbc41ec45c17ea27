/*
 * Calls the launcher service's Horizon integration readiness endpoint. An instance holds a base
 * URI, an HTTP client and an optional auth provider, tenant id, cache client and metrics
 * publisher. Each copy method returns a new instance with one of these replaced, so a configured
 * instance is never changed after construction. getHorizonIntegrationReadiness builds a GET
 * request through getHorizonIntegrationReadinessHttpRequest, sends it, and completes
 * asynchronously with the body deserialized as HorizonIntegrationReadinessMedia. The tenant in the
 * URL path comes from the call argument, while the x-tenant-id header comes from the instance's
 * own tenant id.
 */
package com.vmware.vidm.launcher.client.api;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.launcher.integration.horizon.HorizonIntegrationReadinessMedia;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "launcher", version = Version.V3_0)
public class HorizonIntegrationReadinessOperations {

    private static final Logger log = LoggerFactory.getLogger(HorizonIntegrationReadinessOperations.class);

    /**
     * Base address that every request targets; the readiness path is appended to it.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on each request; null when the instance was built by a
     * constructor that does not take a tenant id.
     */
    protected final String tenantId;
    /**
     * Attached to each built request; null after disableAuth or when no provider was supplied.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Carried unchanged into every copy the builder-style methods create; null after
     * disableEECache.
     */
    protected final EECacheClient cacheClient;
    /**
     * Carried unchanged into every copy; only withMetricsPublisher replaces it.
     */
    protected final MetricsPublisher metricsPublisher;

    /**
     * Leaves auth provider, cache client, tenant id and metrics publisher all null.
     */
    public HorizonIntegrationReadinessOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public HorizonIntegrationReadinessOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public HorizonIntegrationReadinessOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable AuthProvider authProvider,
                                                  @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * The tenant id goes into the fifth slot of the full constructor, after a null cache client.
     */
    public HorizonIntegrationReadinessOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public HorizonIntegrationReadinessOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable AuthProvider authProvider,
                                                  @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * Every other constructor and copy method ends here; the arguments are stored as given,
     * without checking them.
     */
    public HorizonIntegrationReadinessOperations(@Nonnull URI uri,
                                                  @Nonnull HttpClient client,
                                                  @Nullable AuthProvider authProvider,
                                                  @Nullable EECacheClient cacheClient,
                                                  @Nullable String tenantId,
                                                  @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Returns a new instance that keeps client, auth, cache, tenant and metrics and replaces only
     * the URI.
     */
    @Nonnull
    public HorizonIntegrationReadinessOperations forUri(@Nonnull URI uri) {
        return new HorizonIntegrationReadinessOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public HorizonIntegrationReadinessOperations using(@Nonnull HttpClient client) {
        return new HorizonIntegrationReadinessOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public HorizonIntegrationReadinessOperations disableAuth() {
        return new HorizonIntegrationReadinessOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public HorizonIntegrationReadinessOperations forTenant(@Nonnull String tenantId) {
        return new HorizonIntegrationReadinessOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public HorizonIntegrationReadinessOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new HorizonIntegrationReadinessOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public HorizonIntegrationReadinessOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new HorizonIntegrationReadinessOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public HorizonIntegrationReadinessOperations disableEECache() {
        return new HorizonIntegrationReadinessOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }

    /**
     * A null tenant id yields Optional.empty().
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * <p>Get status about readiness of horizon integration</p>
     */
    public CompletableFuture<HorizonIntegrationReadinessMedia> getHorizonIntegrationReadiness(@Nonnull final String tenant) {
        // Sent as the Accept header so the service answers with the readiness media type.
        final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.launcher.horizon.integration.readiness+json";
        final Class<HorizonIntegrationReadinessMedia> responseObjectClass = HorizonIntegrationReadinessMedia.class;
        // The supplier is invoked once on the next line, so the request is built and sent when
        // this method is called. Because the header takes this.tenantId and the path takes tenant,
        // the two can differ: forTenant("a") followed by a call with "b" requests
        // /launch/integration/horizon/b/ready with header x-tenant-id a.
        final Supplier<CompletableFuture<HorizonIntegrationReadinessMedia>> httpCallSupplier = () -> this.getHorizonIntegrationReadinessHttpRequest(
            this.tenantId, acceptTypeMedia, tenant)
                .execute()
                .thenApply(response -> (HorizonIntegrationReadinessMedia)(response.deserialize(responseObjectClass)));
        return httpCallSupplier.get();
    }

    /**
     * Builds but does not send the request: the {tenant} template is filled from the string form
     * of tenant, then the tenant header, Accept type, auth provider and GET method are set, with
     * context forwarding enabled.
     */
    protected Request getHorizonIntegrationReadinessHttpRequest(final String tenantId, final String acceptType,
                                                                 @Nonnull final String tenant) {
        return client.target(this.uri)
            .path("/launch/integration/horizon/{tenant}/ready").resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }

}
