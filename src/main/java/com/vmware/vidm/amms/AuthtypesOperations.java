package com.vmware.vidm.amms;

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

/**
 * Representation of a {@code authtypes} HTTP gateway.
 */
@Gateway(
    service = "SAAS",
    version = Version.V3_0
)
@SuppressWarnings({
    "javadoc",
    "PMD.AvoidUsingShortType",
    "LineLength",
    "Indentation"
})
public class AuthtypesOperations {
    private static final Logger log = LoggerFactory.getLogger(AuthtypesOperations.class);

    // All fields are final and set once; the copy methods below build new instances instead of
    // changing these.
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;

        protected final EECacheClient cacheClient;

        protected final MetricsPublisher metricsPublisher;

    // Omitted arguments become null in the full constructor: no auth provider, cache client,
    // tenant ID or metrics publisher.
    public AuthtypesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public AuthtypesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

        public AuthtypesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, 
                    @Nullable final EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    // A bare null third argument is ambiguous between this and the AuthProvider overload and will
    // not compile without a cast.
    public AuthtypesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public AuthtypesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

        // Nothing is null-checked here; a null uri or client fails only when a request is built.
        public AuthtypesOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, 
                    @Nullable final EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
                this.cacheClient = cacheClient;
        this.tenantId = tenantId;
                this.metricsPublisher = metricsPublisher;
    }

    /**
     * Replaces the URIs but uses the same HTTP client as the current object.
     *
     * @param uri The new URI.
     *
     * @return A new {@code AuthtypesOperations} object with the replaced URI.
     */
    @Nonnull
    public AuthtypesOperations forUri(@Nonnull final URI uri) {
        // The copy methods share the same client, provider, cache and publisher references and
        // leave this instance unchanged.
        return new AuthtypesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Replaces the HTTP client but uses the same URI as the current object.
     *
     * @param client The new client.
     *
     * @return A new {@code AuthtypesOperations} object with the replaced client.
     */
    @Nonnull
    public AuthtypesOperations using(@Nonnull final HttpClient client) {
        return new AuthtypesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Disable AuthProvider in the new requests of the returned gateway.
     *
     * @return A new {@code AuthtypesOperations} object with authentication disabled.
     */
    @Nonnull
    public AuthtypesOperations disableAuth() {
        return new AuthtypesOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Constructs a new copy of the Gateway using different tenant ID.
     *
     * @param tenantId The (new) tenant ID.
     *
     * @return A new {@code AuthtypesOperations} object with tenant ID set.
     */
    @Nonnull
    public AuthtypesOperations forTenant(@Nonnull final String tenantId) {
        return new AuthtypesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public AuthtypesOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AuthtypesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

        // Accepts null, which yields a copy without a metrics publisher.
        public AuthtypesOperations withMetricsPublisher(final MetricsPublisher metricsPublisher) {
                return new AuthtypesOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
        }

        @Nonnull
        public AuthtypesOperations disableEECache() {
            // A null cache client makes the copy skip the cache lookup and send "false" in the
            // x-vidm-eecache-enabled header.
            return new AuthtypesOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
        }

    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * Gets list of authentication methods types
     *
     * @return List of Authentication Method Types
     */
    public CompletableFuture<AuthTypeListMedia> getAllAuthTypes() {
        // This Accept type is the same one used for the localized list; the two cache entries are
        // kept apart by their key prefixes, not by the Accept type.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.amms.auth.type.list+json";

        
        // One key serves both the cache lookup and the x-vidm-eecache-key request header, so both
        // always name the same entry.
        final String cacheKey = this.getAllAuthTypesCacheKey(tenantId, acceptTypeMedia);

        final Class<AuthTypeListMedia> responseObjectClass = AuthTypeListMedia.class;

        // Building the call lazily means a cache hit never sends an HTTP request.
        final Supplier<CompletableFuture<AuthTypeListMedia>> httpCallSupplier = () -> this.getAllAuthTypesHttpRequest(
            this.tenantId,
            cacheKey,
            acceptTypeMedia
        )
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        if (cacheClient != null) {
            // The key space label matches the prefix given to KeyBuilder for this operation.
            final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("",
                            "GET-AMMS-AUTH-TYPES");

            // Lookup, then cast, then metrics, then HTTP on a miss. Because exceptionally follows
            // the cast, a failed lookup and a cached value of another type both become a logged
            // miss instead of a failed future.
            return cacheClient.getQuietly(cacheKey)
                .thenApply(optional -> optional.map(AuthTypeListMedia.class::cast))
                        .exceptionally(e -> {
                        log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                                return Optional.empty();
                        })
                        .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher,
                                        cacheClient.getPartition(), cacheKeySpace, optional)
                                .map(CompletableFuture::completedFuture)
                                .orElseGet(httpCallSupplier));
        }
        
            // Without a cache client the request is sent directly.
            return httpCallSupplier.get();
        
    }

    /**
     * Get the cache key used by {@link #getAllAuthTypesHttpRequest}, for use when building a batch of requests manually.
     *
     * @return the cache key used by {@link #getAllAuthTypesHttpRequest}.
     */
    public static String getAllAuthTypesCacheKey(final String tenantId, final String acceptType) {
        // Public and static so batch builders can compute the key without an instance; it must
        // stay identical to the key getAllAuthTypes uses, or lookups and headers will disagree.
        return new KeyBuilder("GET-AMMS-AUTH-TYPES")
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    /**
     * Creates an HTTP request that is ready to execute, without performing any network I/O.
     *
     * @param tenantId (Header parameter) Tenant Id.
     * @param cacheKey the cache key for the request.
     * @param acceptType  how the request accepts format
     *
     * @return the request
     */
    @SuppressWarnings({ "PMD.ExcessiveParameterList", "PMD.AvoidDuplicateLiterals" })
    protected Request getAllAuthTypesHttpRequest(
        final String tenantId,
        final String cacheKey,
        final String acceptType
    ) {
        // The enabled header reports whether this instance has a cache client, so disableEECache
        // also changes what the server receives.
        return client.target(uri)
        .path("/amms/authtypes")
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
     * Gets list of authentication methods types with localization values
     *
     * @return List of Authentication Method Types
     */
    public CompletableFuture<AuthTypeListMediaDetails> getAllAuthTypesWithLocalizationDetails() {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.amms.auth.type.list+json";

        
        // Computed once and reused for the lookup and the request header, as in getAllAuthTypes.
        final String cacheKey = this.getAllAuthTypesWithLocalizationDetailsCacheKey(tenantId, acceptTypeMedia);

        final Class<AuthTypeListMediaDetails> responseObjectClass = AuthTypeListMediaDetails.class;

        final Supplier<CompletableFuture<AuthTypeListMediaDetails>> httpCallSupplier = () -> this.getAllAuthTypesWithLocalizationDetailsHttpRequest(
            this.tenantId,
            cacheKey,
            acceptTypeMedia
        )
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        if (cacheClient != null) {
            final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("",
                            "GET-AMMS-AUTH-TYPES-DISPLAY");

            // Same flow as getAllAuthTypes: a lookup failure or a wrong cached type is logged and
            // treated as a miss, which falls through to the HTTP call.
            return cacheClient.getQuietly(cacheKey)
                .thenApply(optional -> optional.map(AuthTypeListMediaDetails.class::cast))
                        .exceptionally(e -> {
                        log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                                return Optional.empty();
                        })
                        .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher,
                                        cacheClient.getPartition(), cacheKeySpace, optional)
                                .map(CompletableFuture::completedFuture)
                                .orElseGet(httpCallSupplier));
        }
        
            // Reached only when no cache client is configured.
            return httpCallSupplier.get();
        
    }

    /**
     * Get the cache key used by {@link #getAllAuthTypesWithLocalizationDetailsHttpRequest}, for use when building a batch of requests manually.
     *
     * @return the cache key used by {@link #getAllAuthTypesWithLocalizationDetailsHttpRequest}.
     */
    public static String getAllAuthTypesWithLocalizationDetailsCacheKey(final String tenantId, final String acceptType) {
        // The DISPLAY prefix keeps this entry apart from the plain list, which uses the same
        // method and Accept type.
        return new KeyBuilder("GET-AMMS-AUTH-TYPES-DISPLAY")
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    /**
     * Creates an HTTP request that is ready to execute, without performing any network I/O.
     *
     * @param tenantId (Header parameter) Tenant Id.
     * @param cacheKey the cache key for the request.
     * @param acceptType  how the request accepts format
     *
     * @return the request
     */
    @SuppressWarnings({ "PMD.ExcessiveParameterList", "PMD.AvoidDuplicateLiterals" })
    protected Request getAllAuthTypesWithLocalizationDetailsHttpRequest(
        final String tenantId,
        final String cacheKey,
        final String acceptType
    ) {
        // Sends the same cache headers as the plain list request but targets the display details
        // path.
        return client.target(uri)
        .path("/amms/authtypes/displaydetails")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
            .withHeader("x-vidm-eecache-key", cacheKey)
            .withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null))
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }
}
