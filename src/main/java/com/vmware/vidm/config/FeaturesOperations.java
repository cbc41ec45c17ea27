/*
 * Client for a remote feature-flag service with global flags and per-tenant flags, reached through
 * an HttpClient at a base URI. Each public operation builds a Request, executes it asynchronously
 * and deserializes the response into a media class. The request carries a path with filled-in
 * templates, an x-tenant-id header, an accept type, the auth provider, the HTTP method and context
 * forwarding. Instances never change; the forUri/using/with/disable methods return copies that
 * differ in one setting. The two single-flag reads first try an optional EE cache under a
 * KeyBuilder key and fall back to HTTP when the cache has no usable entry.
 */
package com.vmware.vidm.config;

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

@Gateway(
    service = "cds",
    version = Version.V3_0
)
public class FeaturesOperations {
    /**
     * Used only to log cache lookup failures in the two cached reads.
     */
    private static final Logger log = LoggerFactory.getLogger(FeaturesOperations.class);
    /**
     * Base address that every request path is resolved against via client.target.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every request and fed into both cache keys; it may be
     * null, and it is separate from the tenant path argument some operations take.
     */
    protected final String tenantId;
    /**
     * Passed to every request via withAuthProvider; null when built without one or after
     * disableAuth.
     */
    protected final AuthProvider authProvider;
    /**
     * Builds and executes all requests; the HTTP work and its failures come from this client's
     * Request.execute.
     */
    protected final HttpClient client;
    /**
     * When null, the cached reads go straight to HTTP and send x-vidm-eecache-enabled as "false";
     * when set, they look up the cache first.
     */
    protected final EECacheClient cacheClient;
    /**
     * Handed to CodegenOperationsSupport.publishEECacheMetrics on each cache lookup; may be null.
     */
    protected final MetricsPublisher metricsPublisher;

    /**
     * Each shorter constructor delegates to the six-argument one, passing null for every setting
     * it does not take.
     */
    public FeaturesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    /**
     * A bare null third argument is ambiguous at compile time between this overload and the (URI,
     * HttpClient, String) one, so a caller must cast it.
     */
    public FeaturesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public FeaturesOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable final EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    public FeaturesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        // Tenant id is the fifth argument of the full constructor, after the cache client, so the
        // nulls here fill the auth and cache slots.
        this(uri, client, null, null, tenantId, null);
    }

    public FeaturesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    public FeaturesOperations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable final EECacheClient cacheClient, @Nullable final String tenantId,
            @Nullable final MetricsPublisher metricsPublisher) {
        // Arguments are stored as given; nothing here checks the @Nonnull parameters.
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Copies every other setting into a new instance, so the receiver stays usable for its old
     * URI; the other copy methods below follow the same pattern.
     */
    @Nonnull
    public FeaturesOperations forUri(@Nonnull final URI uri) {
        return new FeaturesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public FeaturesOperations using(@Nonnull final HttpClient client) {
        return new FeaturesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public FeaturesOperations disableAuth() {
        return new FeaturesOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public FeaturesOperations forTenant(@Nonnull final String tenantId) {
        return new FeaturesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public FeaturesOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new FeaturesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    public FeaturesOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new FeaturesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * With a null cache client the copy's single-flag reads always go to HTTP and advertise the
     * cache as disabled in the request header.
     */
    @Nonnull
    public FeaturesOperations disableEECache() {
        return new FeaturesOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
    }

    /**
     * Empty when no tenant id was set.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Deletes one global flag and completes with the response deserialized as RootMedia.
     */
    public CompletableFuture<RootMedia> deleteGlobalFeatureFlag(@Nonnull final String service, @Nonnull final String name) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
        final Class<RootMedia> responseObjectClass = RootMedia.class;
        // The supplier is called at once; unlike the single-flag reads, no cache lookup sits in
        // front of it.
        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () -> deleteGlobalFeatureFlagHttpRequest(tenantId, acceptTypeMedia, service, name).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request deleteGlobalFeatureFlagHttpRequest(String tenantId, String acceptType, @Nonnull String service, @Nonnull String name) {
        // Same path as getGlobalFeatureFlagHttpRequest and differs only in method DELETE and in
        // sending no cache headers.
        return this.client.target(this.uri).path("/cds/items/{service}/features/global/{name}").resolveTemplate("service", CodegenOperationsSupport.asString(service)).resolveTemplate("name", CodegenOperationsSupport.asString(name)).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.DELETE).withContextForwardingEnabled(true);
    }

    /**
     * Deletes one flag of the tenant named in the path; the instance tenantId still goes in the
     * header, so the two tenants can differ.
     */
    public CompletableFuture<RootMedia> deleteTenantFeatureFlag(@Nonnull final String service, @Nonnull final String tenant, @Nonnull final String name) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
        final Class<RootMedia> responseObjectClass = RootMedia.class;
        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () -> deleteTenantFeatureFlagHttpRequest(tenantId, acceptTypeMedia, service, tenant, name).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request deleteTenantFeatureFlagHttpRequest(String tenantId, String acceptType, @Nonnull String service, @Nonnull String tenant, @Nonnull String name) {
        // Service, tenant and name are each converted by CodegenOperationsSupport.asString before
        // filling their template slots.
        return this.client.target(this.uri).path("/cds/items/{service}/features/tenant/{tenant}/{name}").resolveTemplate("service", CodegenOperationsSupport.asString(service)).resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant)).resolveTemplate("name", CodegenOperationsSupport.asString(name)).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.DELETE).withContextForwardingEnabled(true);
    }

    /**
     * Deletes all flags under the path tenant, on the same path that getTenantFeatureFlags reads
     * and saveTenantFeatureFlag posts to.
     */
    public CompletableFuture<RootMedia> deleteTenantFeatureFlags(@Nonnull final String service, @Nonnull final String tenant) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
        final Class<RootMedia> responseObjectClass = RootMedia.class;
        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () -> deleteTenantFeatureFlagsHttpRequest(tenantId, acceptTypeMedia, service, tenant).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request deleteTenantFeatureFlagsHttpRequest(String tenantId, String acceptType, @Nonnull String service, @Nonnull String tenant) {
        return this.client.target(this.uri).path("/cds/items/{service}/features/tenant/{tenant}").resolveTemplate("service", CodegenOperationsSupport.asString(service)).resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant)).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.DELETE).withContextForwardingEnabled(true);
    }

    /**
     * On the cached path the stored value is cast to GlobalFeatureFlagMedia. A cache error or a
     * bad cast ends in the exceptionally step, which logs and yields an empty Optional.
     * publishEECacheMetrics gets that Optional; when its result is present it completes the future
     * directly, when it is empty the HTTP supplier runs. Nothing in this method writes the HTTP
     * result back to the cache.
     */
    public CompletableFuture<GlobalFeatureFlagMedia> getGlobalFeatureFlag(@Nonnull final String service, @Nonnull final String name) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.flag+json";
        // The key is computed even without a cache client because the HTTP request sends it in the
        // x-vidm-eecache-key header.
        final String cacheKey = getGlobalFeatureFlagCacheKey(tenantId, acceptTypeMedia, service, name);
        final Class<GlobalFeatureFlagMedia> responseObjectClass = GlobalFeatureFlagMedia.class;
        Supplier<CompletableFuture<GlobalFeatureFlagMedia>> httpCallSupplier = () -> getGlobalFeatureFlagHttpRequest(tenantId, cacheKey, acceptTypeMedia, service, name).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        if (cacheClient != null) {
            // Serve from the EE cache when possible; a miss or cache error falls back to the HTTP call
            final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-GLOBAL-FEATURE-FLAG--{x-accept-type}--{service}--{name}");
            return cacheClient
                    .getQuietly(cacheKey)
                    .thenApply(optional -> optional.map(GlobalFeatureFlagMedia.class::cast))
                    .exceptionally((e) -> { log.warn("Failed to get from eecache [key{}]", cacheKey, e); return Optional.empty(); } )
                    .thenCompose(o -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, o)
                            .map(CompletableFuture::completedFuture)
                            .orElseGet(httpCallSupplier));
        }
        return httpCallSupplier.get();
    }

    /**
     * Public and static, so the key this class looks up can be computed without an instance. The
     * builder receives the template, the service and name variables, method GET, the accept type
     * and the tenant id.
     */
    public static String getGlobalFeatureFlagCacheKey(String tenantId, String acceptType, @Nonnull String service, @Nonnull String name) {
        return new KeyBuilder("GET-GLOBAL-FEATURE-FLAG--{x-accept-type}--{service}--{name}").withVariable("service", service).withVariable("name", name).withHttpMethod("GET").withAcceptType(acceptType).withTenantId(tenantId).build();
    }

    protected Request getGlobalFeatureFlagHttpRequest(String tenantId, String cacheKey, String acceptType, @Nonnull String service, @Nonnull String name) {
        // Both cache headers are sent on every call; the enabled flag is String.valueOf of the
        // null check, so it is "true" only when this instance holds a cache client.
        return this.client.target(this.uri).path("/cds/items/{service}/features/global/{name}").resolveTemplate("service", CodegenOperationsSupport.asString(service)).resolveTemplate("name", CodegenOperationsSupport.asString(name)).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withHeader("x-vidm-eecache-key", cacheKey).withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null)).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
    }

    /**
     * Lists the global flags of a service with no cache lookup and no cache headers.
     */
    public CompletableFuture<GlobalFeatureFlagListMedia> getGlobalFeatureFlags(@Nonnull final String service) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.flag.list+json";
        final Class<GlobalFeatureFlagListMedia> responseObjectClass = GlobalFeatureFlagListMedia.class;
        Supplier<CompletableFuture<GlobalFeatureFlagListMedia>> httpCallSupplier = () -> getGlobalFeatureFlagsHttpRequest(tenantId, acceptTypeMedia, service).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request getGlobalFeatureFlagsHttpRequest(String tenantId, String acceptType, @Nonnull String service) {
        return this.client.target(this.uri).path("/cds/items/{service}/features/global").resolveTemplate("service", CodegenOperationsSupport.asString(service)).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
    }

    /**
     * Follows the same cache-then-HTTP flow as getGlobalFeatureFlag, but the cast is to
     * TenantFeatureFlagMedia. allowDefault is a nullable Boolean that feeds both the cache key and
     * the query string.
     */
    public CompletableFuture<TenantFeatureFlagMedia> getTenantFeatureFlag(@Nonnull final String service, @Nonnull final String tenant, @Nonnull final String name, final Boolean allowDefault) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.flag+json";
        final String cacheKey = getTenantFeatureFlagCacheKey(tenantId, acceptTypeMedia, service, tenant, name, allowDefault);
        final Class<TenantFeatureFlagMedia> responseObjectClass = TenantFeatureFlagMedia.class;
        Supplier<CompletableFuture<TenantFeatureFlagMedia>> httpCallSupplier = () -> getTenantFeatureFlagHttpRequest(tenantId, cacheKey, acceptTypeMedia, service, tenant, name, allowDefault).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        if (cacheClient != null) {
            // Serve from the EE cache when possible; a miss or cache error falls back to the HTTP call
            final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-TENANT-FEATURE-FLAG--{x-accept-type}--{service}--{tenant}--{name}--{allowDefault}");
            return cacheClient
                    .getQuietly(cacheKey)
                    .thenApply(optional -> optional.map(TenantFeatureFlagMedia.class::cast))
                    .exceptionally((e) -> { log.warn("Failed to get from eecache [key{}]", cacheKey, e); return Optional.empty(); } )
                    .thenCompose(o -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, o)
                            .map(CompletableFuture::completedFuture)
                            .orElseGet(httpCallSupplier));
        }
        return httpCallSupplier.get();
    }

    /**
     * Takes the instance-independent inputs explicitly, so the result is the same for the same
     * tenant id, accept type, service, tenant, name and allowDefault.
     */
    public static String getTenantFeatureFlagCacheKey(String tenantId, String acceptType, @Nonnull String service, @Nonnull String tenant, @Nonnull String name, Boolean allowDefault) {
        return new KeyBuilder("GET-TENANT-FEATURE-FLAG--{x-accept-type}--{service}--{tenant}--{name}--{allowDefault}").withVariable("service", service).withVariable("tenant", tenant).withVariable("name", name).withVariable("allowDefault", allowDefault).withHttpMethod("GET").withAcceptType(acceptType).withTenantId(tenantId).build();
    }

    protected Request getTenantFeatureFlagHttpRequest(String tenantId, String cacheKey, String acceptType, @Nonnull String service, @Nonnull String tenant, @Nonnull String name, Boolean allowDefault) {
        // allowDefault goes through CodegenOperationsSupport.asStrings with an empty-string second
        // argument before becoming the query parameter.
        return this.client.target(this.uri).path("/cds/items/{service}/features/tenant/{tenant}/{name}").resolveTemplate("service", CodegenOperationsSupport.asString(service)).resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant)).resolveTemplate("name", CodegenOperationsSupport.asString(name)).queryParam("allowDefault", CodegenOperationsSupport.asStrings(allowDefault, "")).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withHeader("x-vidm-eecache-key", cacheKey).withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null)).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
    }

    /**
     * Unlike the single tenant-flag read, this list call goes straight to HTTP and its query
     * parameter is named allowDefaults.
     */
    public CompletableFuture<TenantFeatureFlagListMedia> getTenantFeatureFlags(@Nonnull final String service, @Nonnull final String tenant, final Boolean allowDefaults) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.flag.list+json";
        final Class<TenantFeatureFlagListMedia> responseObjectClass = TenantFeatureFlagListMedia.class;
        Supplier<CompletableFuture<TenantFeatureFlagListMedia>> httpCallSupplier = () -> getTenantFeatureFlagsHttpRequest(tenantId, acceptTypeMedia, service, tenant, allowDefaults).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request getTenantFeatureFlagsHttpRequest(String tenantId, String acceptType, @Nonnull String service, @Nonnull String tenant, Boolean allowDefaults) {
        // Shares the path of the tenant-wide delete and save; only the method, the query parameter
        // and the media types differ.
        return this.client.target(this.uri).path("/cds/items/{service}/features/tenant/{tenant}").resolveTemplate("service", CodegenOperationsSupport.asString(service)).resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant)).queryParam("allowDefaults", CodegenOperationsSupport.asStrings(allowDefaults, "")).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
    }

    /**
     * Creates or updates a global flag by POST, and the returned future yields the flag as the
     * response deserializes it.
     */
    public CompletableFuture<GlobalFeatureFlagMedia> saveGlobalFeatureFlag(@Nonnull final String service, @Nonnull final GlobalFeatureFlagMedia globalFeatureFlagMedia) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.flag+json";
        final Class<GlobalFeatureFlagMedia> responseObjectClass = GlobalFeatureFlagMedia.class;
        // The content type literal is the same media type as the accept type, so the body is sent
        // in the format the response is expected in.
        Supplier<CompletableFuture<GlobalFeatureFlagMedia>> httpCallSupplier = () -> saveGlobalFeatureFlagHttpRequest(tenantId, "application/vnd.vmware.vidm.cds.global.flag+json", acceptTypeMedia, service, globalFeatureFlagMedia).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * The body parameter is typed Object and passed unchanged to withBody, so serialization
     * depends on the Request implementation.
     */
    protected Request saveGlobalFeatureFlagHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull String service, @Nonnull Object globalFeatureFlagMedia) {
        return this.client.target(this.uri).path("/cds/items/{service}/features/global").resolveTemplate("service", CodegenOperationsSupport.asString(service)).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.POST).withBody(globalFeatureFlagMedia).withContextForwardingEnabled(true);
    }

    /**
     * Posts one flag for the path tenant; the x-tenant-id header again comes from the instance,
     * not from the tenant argument.
     */
    public CompletableFuture<TenantFeatureFlagMedia> saveTenantFeatureFlag(@Nonnull final String service, @Nonnull final String tenant, @Nonnull final TenantFeatureFlagMedia tenantFeatureFlagMedia) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.flag+json";
        final Class<TenantFeatureFlagMedia> responseObjectClass = TenantFeatureFlagMedia.class;
        Supplier<CompletableFuture<TenantFeatureFlagMedia>> httpCallSupplier = () -> saveTenantFeatureFlagHttpRequest(tenantId, "application/vnd.vmware.vidm.cds.tenant.flag+json", acceptTypeMedia, service, tenant, tenantFeatureFlagMedia).execute().thenApply((Response response) -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request saveTenantFeatureFlagHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull String service, @Nonnull String tenant, @Nonnull Object tenantFeatureFlagMedia) {
        // Sends the tenant flag as a POST body with matching content and accept types and no cache
        // headers.
        return this.client.target(this.uri).path("/cds/items/{service}/features/tenant/{tenant}").resolveTemplate("service", CodegenOperationsSupport.asString(service)).resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant)).request().withHeader("x-tenant-id", tenantId).withAccept(acceptType).withContentType(contentType).withAuthProvider(this.authProvider).withHttpMethod(HttpMethod.POST).withBody(tenantFeatureFlagMedia).withContextForwardingEnabled(true);
    }
}
