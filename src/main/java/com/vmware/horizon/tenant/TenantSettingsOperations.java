package com.vmware.horizon.tenant;

import com.vmware.horizon.restapi.manager.media.branding.Branding;
import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetworks;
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
import com.vmware.vidm.eecache.KeyBuilder;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and each copy method builds a new instance, so one instance can be shared
 * and changing a setting never affects other holders.
 */
@Gateway(service = "SAAS", version = Version.V3_0)
public class TenantSettingsOperations {
    private static final Logger log = LoggerFactory.getLogger(TenantSettingsOperations.class);

    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    /**
     * Creates an instance of {@code TenantSettingsOperations}.
     *
     * @param uri    The base URI of the operations.
     * @param client The HttpClient with which to dispatch the requests
     */
    public TenantSettingsOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        // All optional collaborators are null here: no auth, no cache, no tenant header value and
        // no metrics.
        this(uri, client, null, null, null, null);
    }

    /**
     * Creates an instance of {@code TenantSettingsOperations}.
     *
     * @param uri          The base URI of the operations.
     * @param client       The HttpClient with which to dispatch the requests
     * @param authProvider An AuthProvider, or null for no auth.
     */
    public TenantSettingsOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    /**
     * Creates an instance of {@code TenantSettingsOperations}.
     *
     * @param uri          The base URI of the operations.
     * @param client       The HttpClient with which to dispatch the requests
     * @param authProvider An AuthProvider, or null for no auth.
     * @param cacheClient  An EECache client, or null for no cache.
     */
    public TenantSettingsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * Creates an instance of {@code TenantSettingsOperations}.
     *
     * @param uri      The base URI of the operations.
     * @param client   The HttpClient with which to dispatch the requests
     * @param tenantId The tenantId to use (for no auth)
     */
    public TenantSettingsOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        // Only the tenant id is set; auth, cache and metrics stay null.
        this(uri, client, null, null, tenantId, null);
    }

    /**
     * Creates an instance of {@code TenantSettingsOperations}.
     *
     * @param uri          The base URI of the operations.
     * @param client       The HttpClient with which to dispatch the requests
     * @param authProvider An AuthProvider, or null for no auth.
     * @param tenantId     The tenantId to use (for no auth)
     */
    public TenantSettingsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    /**
     * Creates an instance of {@code TenantSettingsOperations}.
     *
     * @param uri              The base URI of the operations.
     * @param client           The HttpClient with which to dispatch the requests
     * @param authProvider     An AuthProvider, or null for no auth.
     * @param cacheClient      An EECache client, or null for no cache.
     * @param tenantId         The tenantId to use (for no auth)
     * @param metricsPublisher A metrics publisher, or null for no metrics
     */
    public TenantSettingsOperations(@Nonnull URI uri, @Nonnull HttpClient client,
            @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient,
            @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        // No null checks are made, so a null uri or client fails only when a request is built.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Creates a copy of the service operations, but with a different backing URI.
     *
     * @param uri The new URI.
     * @return The new TenantSettingsOperations instance.
     */
    @Nonnull
    public TenantSettingsOperations forUri(@Nonnull URI uri) {
        return new TenantSettingsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Creates a copy of the service operations, but using a different HttpClient.
     *
     * @param client The new client.
     * @return The new TenantSettingsOperations instance.
     */
    @Nonnull
    public TenantSettingsOperations using(@Nonnull HttpClient client) {
        return new TenantSettingsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Creates a copy of the service operations, but not using any auth provider.
     *
     * @return The new TenantSettingsOperations instance.
     */
    @Nonnull
    public TenantSettingsOperations disableAuth() {
        return new TenantSettingsOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Creates a copy of the service operations, but using the specified tenant id.
     *
     * @param tenantId The tenant id.
     * @return The new TenantSettingsOperations instance.
     */
    @Nonnull
    public TenantSettingsOperations forTenant(@Nonnull String tenantId) {
        // Returns a copy, so callers can scope one shared instance to a tenant without changing
        // it.
        return new TenantSettingsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Creates a copy of the service operations, but using the specified AuthProvider.
     *
     * @param authProvider The auth provider.
     * @return The new TenantSettingsOperations instance.
     */
    @Nonnull
    public TenantSettingsOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new TenantSettingsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Creates a copy of the service operations, but using the specified metrics publisher.
     *
     * @param metricsPublisher The metrics publisher.
     * @return The new TenantSettingsOperations instance.
     */
    public TenantSettingsOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new TenantSettingsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Creates a copy of the service operations, but not use ee cache.
     *
     * @return The new TenantSettingsOperations instance.
     */
    @Nonnull
    public TenantSettingsOperations disableEECache() {
        // Besides skipping the cache lookup, the copy sends "x-vidm-eecache-enabled" as "false" on
        // its requests.
        return new TenantSettingsOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }

    /**
     * Gets the tenant id this operations object uses.
     *
     * @return The tenant id, or empty.
     */
    public Optional<String> getTenantId() {
        // A null tenant id becomes an empty Optional.
        return Optional.ofNullable(tenantId);
    }

    /**
     * Gets the branding.
     *
     * @see Response
     */
    public CompletableFuture<Branding> getBranding() {
        String acceptTypeMedia = "application/vnd.vmware.horizon.manager.branding+json";
        // The key is built even without a cache client because the request always sends it in the
        // "x-vidm-eecache-key" header.
        String cacheKey = getBrandingCacheKey(tenantId, acceptTypeMedia);
        Class<Branding> responseObjectClass = Branding.class;

        // HTTP call supplier
        Supplier<CompletableFuture<Branding>> httpCallSupplier = () -> getBrandingHttpRequest(tenantId, cacheKey, acceptTypeMedia)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));

        // Cache client available
        if (this.cacheClient != null) {
            // This template must match the one in getBrandingCacheKey so metrics are grouped under
            // the same key space as the stored entries.
            String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-BRANDING-{x-tenant-id}-{x-accept-type}");

            // A failed cache read is logged and treated as a miss, so a cache outage falls through
            // to the HTTP call instead of failing the result.
            CompletableFuture<Optional<Branding>> eeCachedFuture = cacheClient
                    .getQuietly(cacheKey)
                    .thenApply(optionalObjectNode -> optionalObjectNode.map(Branding.class::cast))
                    .exceptionally(e -> {
                        log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                        return Optional.empty();
                    });

            // thenCompose flattens the nested future. If the returned Optional holds a value it is
            // completed at once with no HTTP call. If it is empty, the supplier starts the request
            // only then.
            return eeCachedFuture.thenCompose(optionalResult ->
                    // Publish cache metrics, fall back to the HTTP call on a miss
                    CodegenOperationsSupport.publishEECacheMetrics(this.metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optionalResult)
                            .map(CompletableFuture::completedFuture)
                            .orElseGet(httpCallSupplier));
        }

        // With no cache client the HTTP call is always made.
        return httpCallSupplier.get();
    }

    /**
     * The key covers the HTTP method, accept type and tenant id, so each tenant and media type is
     * cached separately. Being static, it can be computed without an instance.
     */
    public static String getBrandingCacheKey(String tenantId, String acceptType) {
        return new KeyBuilder("GET-BRANDING-{x-tenant-id}-{x-accept-type}")
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    protected Request getBrandingHttpRequest(String tenantId, String cacheKey, String acceptType) {
        // The tenant id is passed as is and may be null. The eecache-enabled header carries
        // whether this instance has a cache client.
        return this.client.target(this.uri).path("/branding").request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withHeader("x-vidm-eecache-key", cacheKey)
                .withHeader("x-vidm-eecache-enabled", String.valueOf(this.cacheClient != null))
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
    }

    /**
     * Gets the list of org networks.
     *
     * @see Response
     */
    public CompletableFuture<OrgNetworks> getOrgNetworks() {
        String acceptTypeMedia = "application/vnd.vmware.horizon.manager.orgnetwork.list+json";
        String cacheKey = getOrgNetworksCacheKey(tenantId, acceptTypeMedia);
        Class<OrgNetworks> responseObjectClass = OrgNetworks.class;

        // HTTP call supplier
        Supplier<CompletableFuture<OrgNetworks>> httpCallSupplier = () -> getOrgNetworksHttpRequest(tenantId, cacheKey, acceptTypeMedia)
                .execute()
                .thenApply(response -> response.deserialize(responseObjectClass));

        // Cache client available
        if (this.cacheClient != null) {
            // Must match the template in getOrgNetworksCacheKey for the metrics key space to line
            // up with stored entries.
            String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-ORG-NETWORKS-{x-tenant-id}-{x-accept-type}");

            // Same as getBranding: a cache read error is logged and counted as a miss.
            CompletableFuture<Optional<OrgNetworks>> eeCachedFuture = cacheClient
                    .getQuietly(cacheKey)
                    .thenApply(optionalObjectNode -> optionalObjectNode.map(OrgNetworks.class::cast))
                    .exceptionally(e -> {
                        log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                        return Optional.empty();
                    });

            // A present value completes at once. An empty one triggers the HTTP call through the
            // supplier.
            return eeCachedFuture.thenCompose(optionalResult ->
                    // Publish cache metrics, fall back to the HTTP call on a miss
                    CodegenOperationsSupport.publishEECacheMetrics(this.metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optionalResult)
                            .map(CompletableFuture::completedFuture)
                            .orElseGet(httpCallSupplier));
        }

        return httpCallSupplier.get();
    }

    /**
     * Keyed by method, accept type and tenant id, the same way as the branding key.
     */
    public static String getOrgNetworksCacheKey(String tenantId, String acceptType) {
        return new KeyBuilder("GET-ORG-NETWORKS-{x-tenant-id}-{x-accept-type}")
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    protected Request getOrgNetworksHttpRequest(String tenantId, String cacheKey, String acceptType) {
        return this.client.target(this.uri).path("/orgnetworks").request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withHeader("x-vidm-eecache-key", cacheKey)
                .withHeader("x-vidm-eecache-enabled", String.valueOf(this.cacheClient != null))
                .withAuthProvider(this.authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);
    }

}
