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

/**
 * The annotation tags the class with service "cds" and Version.V3_0; nothing in the class reads it
 * back.
 */
@Gateway(service = "cds", version = Version.V3_0)
public class ConfigOperations {
    /**
     * Used only to warn when a cache read fails in the two cached lookups.
     */
    private static final Logger log = LoggerFactory.getLogger(ConfigOperations.class);

    /**
     * Base address every request starts from; each operation appends its own path template to it.
     */
    protected final URI uri;

    /**
     * Tenant of the caller, possibly null. It is sent as the x-tenant-id header on every request
     * and fed into both cache keys. It is separate from the "tenant" path argument that some
     * operations take.
     */
    protected final String tenantId;

    /**
     * May be null; disableAuth produces a copy with it cleared. It is handed unchanged to
     * withAuthProvider on every request.
     */
    protected final AuthProvider authProvider;

    protected final HttpClient client;

    /**
     * Null switches caching off: the two single-item reads skip the lookup, and their requests
     * carry x-vidm-eecache-enabled "false".
     */
    protected final EECacheClient cacheClient;

    /**
     * Read only when a cached lookup finishes, where it is passed to publishEECacheMetrics; it may
     * be null.
     */
    protected final MetricsPublisher metricsPublisher;

    /**
     * The shorter constructors all delegate to the six-argument one and pass null for every part
     * they omit.
     */
    public ConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public ConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

    public ConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * Because both this overload and the (URI, HttpClient, AuthProvider) one take a reference as
     * their third argument, a bare null literal there will not compile; it needs a cast to pick
     * one.
     */
    public ConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public ConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

    public ConfigOperations(@Nonnull URI uri, @Nonnull HttpClient client, @Nullable AuthProvider authProvider, @Nullable EECacheClient cacheClient,
                            @Nullable String tenantId, @Nullable MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Copy with a different base URI; the client, auth provider, cache client, tenant id and
     * metrics publisher references are carried over as they are.
     */
    @Nonnull
    public ConfigOperations forUri(@Nonnull URI uri) {
        return new ConfigOperations(
            uri,
            this.client,
            this.authProvider,
            this.cacheClient,
            this.tenantId,
            this.metricsPublisher);
    }

    /**
     * Copy that sends its requests through another HttpClient; the other five fields are kept.
     */
    @Nonnull
    public ConfigOperations using(@Nonnull HttpClient client) {
        return new ConfigOperations(
            this.uri,
            client,
            this.authProvider,
            this.cacheClient,
            this.tenantId,
            this.metricsPublisher);
    }

    /**
     * Copy with authProvider set to null, so later requests pass null to withAuthProvider.
     */
    @Nonnull
    public ConfigOperations disableAuth() {
        return new ConfigOperations(
            this.uri,
            this.client,
            null,
            this.cacheClient,
            this.tenantId,
            this.metricsPublisher);
    }

    /**
     * Copy with a new caller tenant id. That value changes the x-tenant-id header and the cache
     * keys computed from then on.
     */
    @Nonnull
    public ConfigOperations forTenant(@Nonnull String tenantId) {
        return new ConfigOperations(
            this.uri,
            this.client,
            this.authProvider,
            this.cacheClient,
            tenantId,
            this.metricsPublisher);
    }

    /**
     * Copy with the given auth provider in place of the current one.
     */
    @Nonnull
    public ConfigOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
        return new ConfigOperations(
            this.uri,
            this.client,
            authProvider,
            this.cacheClient,
            this.tenantId,
            this.metricsPublisher);
    }

    public ConfigOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new ConfigOperations(
            this.uri,
            this.client,
            this.authProvider,
            this.cacheClient,
            this.tenantId,
            metricsPublisher);
    }

    /**
     * Copy with cacheClient null, so the two cached reads go straight to HTTP and report the cache
     * as disabled in their headers.
     */
    @Nonnull
    public ConfigOperations disableEECache() {
        return new ConfigOperations(
            this.uri,
            this.client,
            this.authProvider,
            null,
            this.tenantId,
            this.metricsPublisher);
    }

    /**
     * Empty when no tenant id was supplied at construction or through forTenant.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * Uncached DELETE of one global item; the body of the reply is read as RootMedia. The Supplier
     * is invoked at once, so the request is sent as soon as this method runs.
     */
    public CompletableFuture<RootMedia> deleteGlobalConfigItem(@Nonnull String service,
                                                               @Nonnull String name) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
        final Class<RootMedia> responseObjectClass = RootMedia.class;

        // The lambda captures service and name along with this; the supplier shape matches the
        // cached reads, where the call is deferred.
        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () -> {
            return deleteGlobalConfigItemHttpRequest(this.tenantId, acceptTypeMedia, service, name)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Fills {service} and {name} through CodegenOperationsSupport.asString before request() is
     * called, then adds the tenant header, accept type, auth, DELETE and context forwarding.
     */
    protected Request deleteGlobalConfigItemHttpRequest(String tenantId,
                                                        String acceptType,
                                                        @Nonnull String service,
                                                        @Nonnull String name) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/global/{name}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .resolveTemplate("name", CodegenOperationsSupport.asString(name))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Uncached DELETE of one tenant-scoped item, identified by service, tenant path argument and
     * name; the reply is read as RootMedia.
     */
    public CompletableFuture<RootMedia> deleteTenantConfigItem(@Nonnull String service,
                                                               @Nonnull String tenant,
                                                               @Nonnull String name) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
        final Class<RootMedia> responseObjectClass = RootMedia.class;

        Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () -> {
            return deleteTenantConfigItemHttpRequest(this.tenantId, acceptTypeMedia, service, tenant, name)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Same shape as the global delete request, with an extra {tenant} path segment between
     * "tenant" and {name}.
     */
    protected Request deleteTenantConfigItemHttpRequest(String tenantId,
                                                        String acceptType,
                                                        @Nonnull String service,
                                                        @Nonnull String tenant,
                                                        @Nonnull String name) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/tenant/{tenant}/{name}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
            .resolveTemplate("name", CodegenOperationsSupport.asString(name))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Deletes all of one tenant's items for a service. It accepts the root media type but
     * deserializes the reply as TenantConfigItemMedia.
     */
    public CompletableFuture<TenantConfigItemMedia> deleteTenantConfigItems(@Nonnull String service,
                                                                            @Nonnull String tenant) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
        final Class<TenantConfigItemMedia> responseObjectClass = TenantConfigItemMedia.class;

        Supplier<CompletableFuture<TenantConfigItemMedia>> httpCallSupplier = () -> {
            return deleteTenantConfigItemsHttpRequest(this.tenantId, acceptTypeMedia, service, tenant)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Targets the tenant collection path, which saveTenantConfigItem (POST), saveTenantConfigItems
     * (PUT) and getTenantConfigItems (GET) also use; only the HTTP method tells them apart.
     */
    protected Request deleteTenantConfigItemsHttpRequest(String tenantId,
                                                         String acceptType,
                                                         @Nonnull String service,
                                                         @Nonnull String tenant) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/tenant/{tenant}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Reads one global item, using cacheClient first when one is set. On a hit the future
     * completes with the cached value and no request is made.
     */
    public CompletableFuture<GlobalConfigItemMedia> getGlobalConfigItem(@Nonnull String service,
                                                                        @Nonnull String name) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.item+json";
        // The key is computed even when caching is off, because the HTTP request always sends it
        // in the x-vidm-eecache-key header. The lookup and that header therefore share one value.
        final String cacheKey = getGlobalConfigItemCacheKey(this.tenantId, acceptTypeMedia, service, name);
        final Class<GlobalConfigItemMedia> responseObjectClass = GlobalConfigItemMedia.class;

        // Deferred: on the cached path this supplier is only invoked after a miss or a failed
        // read. It sends one request per invocation.
        Supplier<CompletableFuture<GlobalConfigItemMedia>> httpCallSupplier = () -> {
            return getGlobalConfigItemHttpRequest(this.tenantId, cacheKey, acceptTypeMedia, service, name)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        // Checked per call, so an instance made by disableEECache always takes the plain HTTP path
        // below.
        if (cacheClient != null) {
            // Label passed only to publishEECacheMetrics, built from the key template with an
            // empty first argument; it is not the lookup key itself.
            final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-GLOBAL-CONFIG-ITEM--{x-accept-type}--{service}--{name}");

            // serve a cached entry if present, otherwise fall back to the HTTP call
            return this.cacheClient.getQuietly(cacheKey)
                 .thenApply(optional -> optional.map(GlobalConfigItemMedia.class::cast))
                 .exceptionally(e -> {
                     // Any failure in getQuietly, or a ClassCastException from the cast in the
                     // thenApply above, is logged and turned into an empty Optional. That makes it
                     // a miss, so the HTTP call still runs. Failures later in the chain, from
                     // publishEECacheMetrics or the HTTP call, are not caught here.
                     log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                     return Optional.empty();
                 })
                 .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(this.metricsPublisher, this.cacheClient.getPartition(), cacheKeySpace, optional)
                      .map(CompletableFuture::completedFuture)
                      .orElseGet(httpCallSupplier));
        }
        // Without a cache client the request goes out at once.
        return httpCallSupplier.get();
    }

    /**
     * Static so the key can be computed without an instance. It is made from the key template,
     * service, name, method "GET", the accept type and the caller tenant id, so the same item read
     * under another tenant id or accept type is looked up under a key built from those other
     * values.
     */
    public static String getGlobalConfigItemCacheKey(String tenantId,
                                                     String acceptType,
                                                     @Nonnull String service,
                                                     @Nonnull String name) {

        return new KeyBuilder("GET-GLOBAL-CONFIG-ITEM--{x-accept-type}--{service}--{name}")
            .withVariable("service", service)
            .withVariable("name", name)
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    /**
     * The cacheKey argument is only sent as a header. x-vidm-eecache-enabled becomes "true" or
     * "false" via String.valueOf of the cacheClient null check made when the request is built.
     */
    protected Request getGlobalConfigItemHttpRequest(String tenantId,
                                                     String cacheKey,
                                                     String acceptType,
                                                     @Nonnull String service,
                                                     @Nonnull String name) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/global/{name}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .resolveTemplate("name", CodegenOperationsSupport.asString(name))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withHeader("x-vidm-eecache-key", cacheKey)
            .withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null))
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Lists a service's global items with a GET; the list read is never cached.
     */
    public CompletableFuture<GlobalConfigItemListMedia> getGlobalConfigItems(@Nonnull String service) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.item.list+json";
        final Class<GlobalConfigItemListMedia> responseObjectClass = GlobalConfigItemListMedia.class;

        Supplier<CompletableFuture<GlobalConfigItemListMedia>> httpCallSupplier = () -> {
            return getGlobalConfigItemsHttpRequest(this.tenantId, acceptTypeMedia, service)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Plain GET on the global collection path; it carries no cache headers.
     */
    protected Request getGlobalConfigItemsHttpRequest(String tenantId,
                                                      String acceptType,
                                                      @Nonnull String service) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/global")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Cached read of one tenant-scoped item. allowDefault is a nullable Boolean that goes both
     * into the cache key and into the query string.
     */
    public CompletableFuture<TenantConfigItemMedia> getTenantConfigItem(@Nonnull String service,
                                                                        @Nonnull String tenant,
                                                                        @Nonnull String name,
                                                                        Boolean allowDefault) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.item+json";
        // As in the global read, the key is computed before the cache check because the HTTP
        // request always carries it as a header.
        final String cacheKey = getTenantConfigItemCacheKey(this.tenantId, acceptTypeMedia, service, tenant, name, allowDefault);
        final Class<TenantConfigItemMedia> responseObjectClass = TenantConfigItemMedia.class;

        // Invoked only on the fallback path when cacheClient is set, otherwise immediately at the
        // end of the method.
        Supplier<CompletableFuture<TenantConfigItemMedia>> httpCallSupplier = () -> {
            return getTenantConfigItemHttpRequest(this.tenantId, cacheKey, acceptTypeMedia, service, tenant, name, allowDefault)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        // Same lookup-then-fallback chain as getGlobalConfigItem: a present Optional is wrapped in
        // a completed future, and an empty one triggers httpCallSupplier.
        if (cacheClient != null) {
            // Metrics label derived from the tenant-item key template; lookups for every tenant
            // and name share this one label.
            final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-TENANT-CONFIG-ITEM--{x-accept-type}--{service}--{tenant}--{name}--{allowDefault}");

            // serve a cached entry if present, otherwise fall back to the HTTP call
            return this.cacheClient.getQuietly(cacheKey)
                 .thenApply(optional -> optional.map(TenantConfigItemMedia.class::cast))
                 .exceptionally(e -> {
                     // A cache read error or a failed cast is treated as a miss rather than
                     // failing the returned future.
                     log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                     return Optional.empty();
                 })
                 .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(this.metricsPublisher, this.cacheClient.getPartition(), cacheKeySpace, optional)
                      .map(CompletableFuture::completedFuture)
                      .orElseGet(httpCallSupplier));
        }
        // Direct HTTP path used when no cache client is configured.
        return httpCallSupplier.get();
    }

    /**
     * Adds tenant and allowDefault to the variables of the global key, so calls with allowDefault
     * true, false and null are each keyed with their own value.
     */
    public static String getTenantConfigItemCacheKey(String tenantId,
                                                     String acceptType,
                                                     @Nonnull String service,
                                                     @Nonnull String tenant,
                                                     @Nonnull String name,
                                                     Boolean allowDefault) {

        return new KeyBuilder("GET-TENANT-CONFIG-ITEM--{x-accept-type}--{service}--{tenant}--{name}--{allowDefault}")
            .withVariable("service", service)
            .withVariable("tenant", tenant)
            .withVariable("name", name)
            .withVariable("allowDefault", allowDefault)
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    /**
     * Besides the three path templates, allowDefault is sent as a query parameter via
     * CodegenOperationsSupport.asStrings with "" as its second argument.
     */
    protected Request getTenantConfigItemHttpRequest(String tenantId,
                                                     String cacheKey,
                                                     String acceptType,
                                                     @Nonnull String service,
                                                     @Nonnull String tenant,
                                                     @Nonnull String name,
                                                     Boolean allowDefault) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/tenant/{tenant}/{name}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
            .resolveTemplate("name", CodegenOperationsSupport.asString(name))
            .queryParam("allowDefault", CodegenOperationsSupport.asStrings(allowDefault, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withHeader("x-vidm-eecache-key", cacheKey)
            .withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null))
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Uncached list of one tenant's items. Its flag is named allowDefaults and is sent as the
     * allowDefaults query parameter.
     */
    public CompletableFuture<TenantConfigItemListMedia> getTenantConfigItems(@Nonnull String service,
                                                                             @Nonnull String tenant,
                                                                             Boolean allowDefaults) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.item.list+json";
        final Class<TenantConfigItemListMedia> responseObjectClass = TenantConfigItemListMedia.class;

        Supplier<CompletableFuture<TenantConfigItemListMedia>> httpCallSupplier = () -> {
            return getTenantConfigItemsHttpRequest(this.tenantId, acceptTypeMedia, service, tenant, allowDefaults)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * GET on the tenant collection path with the allowDefaults query parameter; it sends no cache
     * headers.
     */
    protected Request getTenantConfigItemsHttpRequest(String tenantId,
                                                      String acceptType,
                                                      @Nonnull String service,
                                                      @Nonnull String tenant,
                                                      Boolean allowDefaults) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/tenant/{tenant}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
            .queryParam("allowDefaults", CodegenOperationsSupport.asStrings(allowDefaults, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Posts a change set for a service. The body is a raw String, sent and accepted as
     * application/json, and the reply is deserialized as a String.
     */
    public CompletableFuture<String> processChangeSet(@Nonnull String service,
                                                      @Nonnull String body) {
        final String acceptTypeMedia = "application/json";
        final Class<String> responseObjectClass = String.class;

        Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
            // The content type is passed as a literal that equals acceptTypeMedia.
            return processChangeSetHttpRequest(this.tenantId, "application/json", acceptTypeMedia, service, body)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * The body parameter is typed Object and goes to withBody as given.
     */
    protected Request processChangeSetHttpRequest(String tenantId,
                                                  String contentType,
                                                  String acceptType,
                                                  @Nonnull String service,
                                                  @Nonnull Object body) {
        return this.client.target(this.uri)
            .path("/cds/changeset/{service}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(body)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Creates or updates one global item with a POST. The same global-item media type serves as
     * both content type and accept type.
     */
    public CompletableFuture<GlobalConfigItemMedia> saveGlobalConfigItem(@Nonnull String service,
                                                                         @Nonnull GlobalConfigItemMedia globalConfigItem) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.item+json";
        final Class<GlobalConfigItemMedia> responseObjectClass = GlobalConfigItemMedia.class;

        Supplier<CompletableFuture<GlobalConfigItemMedia>> httpCallSupplier = () -> {
            return saveGlobalConfigItemHttpRequest(this.tenantId, "application/vnd.vmware.vidm.cds.global.item+json", acceptTypeMedia, service, globalConfigItem)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * POST to the global collection path, the same path getGlobalConfigItems reads with GET.
     */
    protected Request saveGlobalConfigItemHttpRequest(String tenantId,
                                                      String contentType,
                                                      String acceptType,
                                                      @Nonnull String service,
                                                      @Nonnull Object globalConfigItem) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/global")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(globalConfigItem)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * POST of a single tenant item to the tenant collection; the tenant-item media type is used
     * for both the request body and the reply.
     */
    public CompletableFuture<TenantConfigItemMedia> saveTenantConfigItem(@Nonnull String service,
                                                                         @Nonnull String tenant,
                                                                         @Nonnull TenantConfigItemMedia tenantConfigItem) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.item+json";
        final Class<TenantConfigItemMedia> responseObjectClass = TenantConfigItemMedia.class;

        Supplier<CompletableFuture<TenantConfigItemMedia>> httpCallSupplier = () -> {
            return saveTenantConfigItemHttpRequest(this.tenantId, "application/vnd.vmware.vidm.cds.tenant.item+json", acceptTypeMedia, service, tenant, tenantConfigItem)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Differs from saveTenantConfigItemsHttpRequest only in using POST instead of PUT and in the
     * body it carries.
     */
    protected Request saveTenantConfigItemHttpRequest(String tenantId,
                                                      String contentType,
                                                      String acceptType,
                                                      @Nonnull String service,
                                                      @Nonnull String tenant,
                                                      @Nonnull Object tenantConfigItem) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/tenant/{tenant}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(tenantConfigItem)
            .withContextForwardingEnabled(true)
        ;
    }

    /**
     * Bulk save of a tenant's items. It sends the list media type as content type but accepts the
     * bulk type, so the reply is a TenantConfigItemBulkResponseMedia rather than the list that was
     * sent.
     */
    public CompletableFuture<TenantConfigItemBulkResponseMedia> saveTenantConfigItems(@Nonnull String service,
                                                                                      @Nonnull String tenant,
                                                                                      @Nonnull TenantConfigItemListMedia tenantConfigItemList) {
        final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.item.bulk+json";
        final Class<TenantConfigItemBulkResponseMedia> responseObjectClass = TenantConfigItemBulkResponseMedia.class;

        Supplier<CompletableFuture<TenantConfigItemBulkResponseMedia>> httpCallSupplier = () -> {
            // The content type literal is the tenant item list type, which getTenantConfigItems
            // uses as its accept type.
            return saveTenantConfigItemsHttpRequest(this.tenantId, "application/vnd.vmware.vidm.cds.tenant.item.list+json", acceptTypeMedia, service, tenant, tenantConfigItemList)
                 .execute()
                 .thenApply(response -> response.deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * PUT on the tenant collection path; the HTTP method is what separates this bulk save from the
     * single-item POST on the same path.
     */
    protected Request saveTenantConfigItemsHttpRequest(String tenantId,
                                                       String contentType,
                                                       String acceptType,
                                                       @Nonnull String service,
                                                       @Nonnull String tenant,
                                                       @Nonnull Object tenantConfigItemList) {
        return this.client.target(this.uri)
            .path("/cds/items/{service}/config/tenant/{tenant}")
            .resolveTemplate("service", CodegenOperationsSupport.asString(service))
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(tenantConfigItemList)
            .withContextForwardingEnabled(true)
        ;
    }

}
