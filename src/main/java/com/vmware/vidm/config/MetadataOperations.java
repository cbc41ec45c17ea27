/*
 * Wraps an HTTP client to call the cds metadata endpoints for one service's global items, tenant
 * items and tenant feature flags. Each public operation builds its request through a matching
 * protected ...HttpRequest helper, executes it asynchronously and deserializes the body into a
 * fixed media type. Settings live in final fields, and every builder-style method returns a new
 * instance instead of changing this one. Only the three single-item reads first try the eecache
 * client, when one is set, and call HTTP only when the lookup yields nothing. Every request
 * carries the stored tenant id as x-tenant-id, a fixed Accept type and context forwarding.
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
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports following operations:
 * getTenantFlagMetadata
 * saveTenantFlagMetadata
 * getAllTenantFlagMetadata
 * deleteTenantFlagMetadata
 * deleteAllTenantFlagMetadata
 * getGlobalItemsMetadata
 * getGlobalItemMetadata
 * saveGlobalItemMetadata
 * deleteGlobalItemsMetadata
 * deleteGlobalItemMetadata
 * getTenantItemsMetadata
 * getTenantItemMetadata
 * saveTenantItemMetadata
 * deleteItemsMetadata
 * deleteTenantItemsMetadata
 * deleteTenantItemMetadata
 */
@Gateway(
    service = "cds",
    version = Version.V3_0)
public class MetadataOperations {
  /**
   * Used only to warn when an eecache lookup fails in the three cached single-item reads.
   */
  private static final Logger log = LoggerFactory.getLogger(MetadataOperations.class);

  /**
   * Base address that every request path is resolved against through client.target(uri).
   */
  protected final URI uri;
  /**
   * May be null; it is sent as the x-tenant-id header of every request and passed into each cache
   * key, so instances for different tenants read different cache entries.
   */
  protected final String tenantId;
  /**
   * May be null, which is what disableAuth and the shortest constructors produce; it is handed
   * unchanged to withAuthProvider on every request.
   */
  protected final AuthProvider authProvider;
  /**
   * Builds and executes every request; replace it with using() rather than mutating it.
   */
  protected final HttpClient client;
  /**
   * Null turns off cache lookups in the single-item reads and makes their x-vidm-eecache-enabled
   * header the string "false".
   */
  protected final EECacheClient cacheClient;
  /**
   * Read only in the cached reads, where it goes to publishEECacheMetrics; nothing here checks it
   * for null.
   */
  protected final MetricsPublisher metricsPublisher;

  /**
   * Minimal form: no auth provider, cache client, tenant id or metrics publisher, so reads always
   * go over HTTP.
   */
  public MetadataOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
    this(uri, client, null, null, null, null);
  }

  /**
   * Adds authentication but leaves caching, tenant and metrics unset.
   */
  public MetadataOperations(
      @Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider) {
    this(uri, client, authProvider, null, null, null);
  }

  /**
   * Enables the eecache lookups in the single-item reads; tenant id stays null, so cache keys and
   * headers are built without one.
   */
  public MetadataOperations(
      @Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable final EECacheClient cacheClient) {
    this(uri, client, authProvider, cacheClient, null, null);
  }

  /**
   * Tenant-scoped instance without auth or caching.
   */
  public MetadataOperations(
      @Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final String tenantId) {
    this(uri, client, null, null, tenantId, null);
  }

  /**
   * Tenant-scoped instance with authentication but no cache client.
   */
  public MetadataOperations(
      @Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable final String tenantId) {
    this(uri, client, authProvider, null, tenantId, null);
  }

  /**
   * Every other constructor and every builder method ends here; references are stored as given
   * with no null checks, so a null client shows up only when the first request is built.
   */
  public MetadataOperations(
      @Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable final EECacheClient cacheClient,
      @Nullable final String tenantId,
      @Nullable final MetricsPublisher metricsPublisher) {
    this.uri = uri;
    this.client = client;
    this.authProvider = authProvider;
    this.cacheClient = cacheClient;
    this.tenantId = tenantId;
    this.metricsPublisher = metricsPublisher;
  }

  /**
   * Same settings against another base URI; this instance keeps its own URI.
   */
  @Nonnull
  public MetadataOperations forUri(@Nonnull final URI uri) {
    return new MetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
  }

  /**
   * Copy that sends its requests through a different HTTP client.
   */
  @Nonnull
  public MetadataOperations using(@Nonnull final HttpClient client) {
    return new MetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
  }

  /**
   * Copy whose requests get a null auth provider; caching, tenant and metrics carry over.
   */
  @Nonnull
  public MetadataOperations disableAuth() {
    return new MetadataOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
  }

  /**
   * Copy bound to another tenant; because the tenant id feeds the cache keys, the copy reads
   * separate cache entries.
   */
  @Nonnull
  public MetadataOperations forTenant(@Nonnull final String tenantId) {
    return new MetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
  }

  /**
   * Copy with a different auth provider; all other settings carry over.
   */
  @Nonnull
  public MetadataOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
    return new MetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
  }

  public MetadataOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
    return new MetadataOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
  }

  /**
   * Copy with no cache client: the single-item reads go straight to HTTP and send
   * x-vidm-eecache-enabled "false".
   */
  @Nonnull
  public MetadataOperations disableEECache() {
    return new MetadataOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
  }

  /**
   * Wraps the nullable field, so an instance built without a tenant yields Optional.empty().
   */
  public Optional<String> getTenantId() {
    return Optional.ofNullable(tenantId);
  }

  /**
   * Removes all tenant feature-flag metadata for the service. The supplier is invoked at once, so
   * the DELETE goes out during this call; the future completes with the RootMedia body or fails
   * with whatever execute or deserialize raises, since nothing here catches it.
   */
  public CompletableFuture<RootMedia> deleteAllTenantFlagMetadata(
      @Nonnull final String service) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
    final Function<Response, RootMedia> responseBodyExtractor =
        response -> response.deserialize(RootMedia.class);

    // A supplier is used for the same shape as the cached reads, but here it is always called
    // immediately.
    final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        deleteAllTenantFlagMetadataHttpRequest(tenantId, acceptTypeMedia, service)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Protected so a subclass can change how the request is built. The tenantId parameter shadows
   * the field, and the public method passes the field's value in.
   */
  protected Request deleteAllTenantFlagMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service) {
    // Same path as getAllTenantFlagMetadata and saveTenantFlagMetadata; only the HTTP method tells
    // them apart, e.g. service "billing" gives /cds/items/billing/metadata/features/tenant.
    return client.target(uri)
        .path("/cds/items/{service}/metadata/features/tenant")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.DELETE)
        .withContextForwardingEnabled(true);
  }

  /**
   * Deletes one global config item's metadata, addressed by service and name; the result is
   * RootMedia and the cache is not consulted.
   */
  public CompletableFuture<RootMedia> deleteGlobalItemMetadata(
      @Nonnull final String service,
      @Nonnull final String name) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
    final Function<Response, RootMedia> responseBodyExtractor =
        response -> response.deserialize(RootMedia.class);

    final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        deleteGlobalItemMetadataHttpRequest(tenantId, acceptTypeMedia, service, name)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Shares its path with getGlobalItemMetadataHttpRequest, but unlike that read it sends no
   * eecache key or enabled headers.
   */
  protected Request deleteGlobalItemMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    // Both {service} and {name} are filled from CodegenOperationsSupport.asString of the arguments
    // before request() is called.
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/global/{name}")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .resolveTemplate("name", CodegenOperationsSupport.asString(name))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.DELETE)
        .withContextForwardingEnabled(true);
  }

  /**
   * Deletes the metadata of every global config item of the service in one call.
   */
  public CompletableFuture<RootMedia> deleteGlobalItemsMetadata(
      @Nonnull final String service) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
    final Function<Response, RootMedia> responseBodyExtractor =
        response -> response.deserialize(RootMedia.class);

    final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        deleteGlobalItemsMetadataHttpRequest(tenantId, acceptTypeMedia, service)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Collection path without {name}, the same one saveGlobalItemMetadata posts to.
   */
  protected Request deleteGlobalItemsMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/global")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.DELETE)
        .withContextForwardingEnabled(true);
  }

  /**
   * Broadest delete here: it targets the service's metadata root rather than the config or
   * features subpaths.
   */
  public CompletableFuture<RootMedia> deleteItemsMetadata(
      @Nonnull final String service) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
    final Function<Response, RootMedia> responseBodyExtractor =
        response -> response.deserialize(RootMedia.class);

    final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        deleteItemsMetadataHttpRequest(tenantId, acceptTypeMedia, service)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Path stops at /metadata, so its target covers both the config and features branches that the
   * other methods address separately.
   */
  protected Request deleteItemsMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.DELETE)
        .withContextForwardingEnabled(true);
  }

  /**
   * Deletes one tenant feature flag's metadata; the tenant comes only from the x-tenant-id header,
   * not from the path.
   */
  public CompletableFuture<RootMedia> deleteTenantFlagMetadata(
      @Nonnull final String service,
      @Nonnull final String name) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
    final Function<Response, RootMedia> responseBodyExtractor =
        response -> response.deserialize(RootMedia.class);

    final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        deleteTenantFlagMetadataHttpRequest(tenantId, acceptTypeMedia, service, name)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Same path as getTenantFlagMetadataHttpRequest, but without the eecache headers that the read
   * sends.
   */
  protected Request deleteTenantFlagMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/features/tenant/{name}")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .resolveTemplate("name", CodegenOperationsSupport.asString(name))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.DELETE)
        .withContextForwardingEnabled(true);
  }

  /**
   * Deletes one tenant config item's metadata by service and name.
   */
  public CompletableFuture<RootMedia> deleteTenantItemMetadata(
      @Nonnull final String service,
      @Nonnull final String name) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
    final Function<Response, RootMedia> responseBodyExtractor =
        response -> response.deserialize(RootMedia.class);

    final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        deleteTenantItemMetadataHttpRequest(tenantId, acceptTypeMedia, service, name)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Path matches getTenantItemMetadataHttpRequest; the tenant is again carried only in the header.
   */
  protected Request deleteTenantItemMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/tenant/{name}")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .resolveTemplate("name", CodegenOperationsSupport.asString(name))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.DELETE)
        .withContextForwardingEnabled(true);
  }

  /**
   * Deletes every tenant config item's metadata for the service.
   */
  public CompletableFuture<RootMedia> deleteTenantItemsMetadata(
      @Nonnull final String service) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
    final Function<Response, RootMedia> responseBodyExtractor =
        response -> response.deserialize(RootMedia.class);

    final Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        deleteTenantItemsMetadataHttpRequest(tenantId, acceptTypeMedia, service)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Collection path shared with getTenantItemsMetadata and saveTenantItemMetadata.
   */
  protected Request deleteTenantItemsMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/tenant")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.DELETE)
        .withContextForwardingEnabled(true);
  }

  /**
   * Lists every tenant feature flag's metadata for the service; list reads skip the cache and
   * always call HTTP.
   */
  public CompletableFuture<TenantFlagMetadataListMedia> getAllTenantFlagMetadata(
      @Nonnull final String service) {
    // The list media type differs from the single-flag type, so the server is asked for the list
    // representation.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.flag.metadata.list+json";
    final Function<Response, TenantFlagMetadataListMedia> responseBodyExtractor =
        response -> response.deserialize(TenantFlagMetadataListMedia.class);

    final Supplier<CompletableFuture<TenantFlagMetadataListMedia>> httpCallSupplier = () ->
        getAllTenantFlagMetadataHttpRequest(tenantId, acceptTypeMedia, service)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * GET on the flag collection path; only the method differs from
   * deleteAllTenantFlagMetadataHttpRequest.
   */
  protected Request getAllTenantFlagMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/features/tenant")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);
  }

  /**
   * Cached read of one global item's metadata. With a cache client it tries the cache first and
   * calls HTTP only when the lookup yields no value; without one it calls HTTP directly.
   */
  public CompletableFuture<GlobalItemMetadataMedia> getGlobalItemMetadata(
      @Nonnull final String service,
      @Nonnull final String name) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.item.metadata+json";
    // Built once and used both for the cache lookup and as the x-vidm-eecache-key header, so both
    // sides see the same key.
    final String cacheKey = getGlobalItemMetadataCacheKey(tenantId, acceptTypeMedia, service, name);
    final Function<Response, GlobalItemMetadataMedia> responseBodyExtractor =
      response -> response.deserialize(GlobalItemMetadataMedia.class);

    // Lazy here: on the cache path it runs only when orElseGet needs it, so a hit sends no
    // request.
    final Supplier<CompletableFuture<GlobalItemMetadataMedia>> httpCallSupplier = () ->
        getGlobalItemMetadataHttpRequest(tenantId, cacheKey, acceptTypeMedia, service, name)
            .execute()
            .thenApply(responseBodyExtractor);

    // Hit: getQuietly gives a present value, it is cast, and if publishEECacheMetrics returns it
    // present it becomes a completed future. Miss or error: the Optional is empty and orElseGet
    // runs the HTTP call.
    if (cacheClient != null) {
      // The key space is derived from the key template with an empty first argument and is passed
      // only to the metrics call.
      final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-GLOBAL-ITEM-METADATA--{x-accept-type}--{service}--{name}");
      return cacheClient
          .getQuietly(cacheKey)
          .thenApply(optional -> optional.map(GlobalItemMetadataMedia.class::cast))
          .exceptionally(
              e -> {
                // exceptionally comes after the cast, so a failed lookup or a cached value of the
                // wrong type (ClassCastException) is logged and turned into a miss instead of
                // failing the read.
                log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                return Optional.empty();
              })
          .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optional)
              .map(CompletableFuture::completedFuture)
              .orElseGet(httpCallSupplier));
    } else {
      // No cache client: plain HTTP read, still sending the cache-key header and enabled "false".
      return httpCallSupplier.get();
    }
  }

  /**
   * Public and static, so the key can be computed without an instance. It combines the template,
   * service, name, method GET, accept type and tenant id, so changing any of them selects a
   * different cache entry.
   */
  public static String getGlobalItemMetadataCacheKey(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    return new KeyBuilder("GET-GLOBAL-ITEM-METADATA--{x-accept-type}--{service}--{name}")
        .withVariable("service", service)
        .withVariable("name", name)
        .withHttpMethod("GET")
        .withAcceptType(acceptType)
        .withTenantId(tenantId)
        .build();
  }

  /**
   * Unlike the uncached helpers, this one takes the cache key and adds two eecache headers to the
   * request.
   */
  protected Request getGlobalItemMetadataHttpRequest(
      final String tenantId,
      final String cacheKey,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    // The enabled header is String.valueOf of a boolean, so it is exactly "true" or "false"
    // depending on whether this instance has a cache client.
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/global/{name}")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .resolveTemplate("name", CodegenOperationsSupport.asString(name))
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
   * Lists the service's global item metadata over HTTP on every call; no cache lookup takes place.
   */
  public CompletableFuture<GlobalItemMetadataListMedia> getGlobalItemsMetadata(
      @Nonnull final String service) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.item.metadata.list+json";
    final Function<Response, GlobalItemMetadataListMedia> responseBodyExtractor =
        response -> response.deserialize(GlobalItemMetadataListMedia.class);

    final Supplier<CompletableFuture<GlobalItemMetadataListMedia>> httpCallSupplier = () ->
        getGlobalItemsMetadataHttpRequest(tenantId, acceptTypeMedia, service)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * GET on the global collection path also used by saveGlobalItemMetadata and
   * deleteGlobalItemsMetadata.
   */
  protected Request getGlobalItemsMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/global")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);
  }

  /**
   * Cached read of one tenant feature flag's metadata, following the same cache-then-HTTP flow as
   * getGlobalItemMetadata.
   */
  public CompletableFuture<TenantFlagMetadataMedia> getTenantFlagMetadata(
      @Nonnull final String service,
      @Nonnull final String name) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.flag.metadata+json";
    // The key includes the tenant id, so forTenant copies never share a flag entry.
    final String cacheKey = getTenantFlagMetadataCacheKey(tenantId, acceptTypeMedia, service, name);
    final Function<Response, TenantFlagMetadataMedia> responseBodyExtractor =
      response -> response.deserialize(TenantFlagMetadataMedia.class);

    final Supplier<CompletableFuture<TenantFlagMetadataMedia>> httpCallSupplier = () ->
        getTenantFlagMetadataHttpRequest(tenantId, cacheKey, acceptTypeMedia, service, name)
            .execute()
            .thenApply(responseBodyExtractor);

    // A present value from the metrics step completes the future without HTTP; an empty one runs
    // httpCallSupplier.
    if (cacheClient != null) {
      // The key space uses the same template string as getTenantFlagMetadataCacheKey, so metrics
      // and keys stay aligned.
      final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-TENANT-FEATURE-METADATA--{x-accept-type}--{service}--{tenant}--{name}");
      return cacheClient
          .getQuietly(cacheKey)
          .thenApply(optional -> optional.map(TenantFlagMetadataMedia.class::cast))
          .exceptionally(
              e -> {
                // A failed lookup or a wrong-typed cached value is only logged, and the read
                // continues over HTTP.
                log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                return Optional.empty();
              })
          .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optional)
              .map(CompletableFuture::completedFuture)
              .orElseGet(httpCallSupplier));
    } else {
      // No cache client: direct HTTP read, with the eecache-enabled header set to "false".
      return httpCallSupplier.get();
    }
  }

  /**
   * The template includes a {tenant} placeholder, and the tenant id is supplied through
   * withTenantId.
   */
  public static String getTenantFlagMetadataCacheKey(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    return new KeyBuilder("GET-TENANT-FEATURE-METADATA--{x-accept-type}--{service}--{tenant}--{name}")
        .withVariable("service", service)
        .withVariable("name", name)
        .withHttpMethod("GET")
        .withAcceptType(acceptType)
        .withTenantId(tenantId)
        .build();
  }

  /**
   * Adds the same eecache headers as the other cached reads, with the key computed by the public
   * method.
   */
  protected Request getTenantFlagMetadataHttpRequest(
      final String tenantId,
      final String cacheKey,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/features/tenant/{name}")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .resolveTemplate("name", CodegenOperationsSupport.asString(name))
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
   * Cached read of one tenant config item's metadata, with the same flow and fallback as the other
   * two single-item reads.
   */
  public CompletableFuture<TenantItemMetadataMedia> getTenantItemMetadata(
      @Nonnull final String service,
      @Nonnull final String name) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.item.metadata+json";
    // Computed before any branch, so even a call without a cache client builds the key for the
    // request header.
    final String cacheKey = getTenantItemMetadataCacheKey(tenantId, acceptTypeMedia, service, name);
    final Function<Response, TenantItemMetadataMedia> responseBodyExtractor =
      response -> response.deserialize(TenantItemMetadataMedia.class);

    final Supplier<CompletableFuture<TenantItemMetadataMedia>> httpCallSupplier = () ->
        getTenantItemMetadataHttpRequest(tenantId, cacheKey, acceptTypeMedia, service, name)
            .execute()
            .thenApply(responseBodyExtractor);

    // Hit returns the cached media; miss or lookup failure falls through to the lazy HTTP
    // supplier.
    if (cacheClient != null) {
      // Key space derived from the tenant-item template; it is used only for the metrics call.
      final String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "GET-TENANT-ITEM-METADATA--{x-accept-type}--{service}--{tenant}--{name}");
      return cacheClient
          .getQuietly(cacheKey)
          .thenApply(optional -> optional.map(TenantItemMetadataMedia.class::cast))
          .exceptionally(
              e -> {
                // Logged and treated as a miss, so a cache outage slows this read down but does
                // not fail it.
                log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                return Optional.empty();
              })
          .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optional)
              .map(CompletableFuture::completedFuture)
              .orElseGet(httpCallSupplier));
    } else {
      // Direct HTTP path when caching is disabled through disableEECache or the constructors.
      return httpCallSupplier.get();
    }
  }

  /**
   * The template mirrors the tenant-item path, and the key also varies with accept type and
   * tenant.
   */
  public static String getTenantItemMetadataCacheKey(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    return new KeyBuilder("GET-TENANT-ITEM-METADATA--{x-accept-type}--{service}--{tenant}--{name}")
        .withVariable("service", service)
        .withVariable("name", name)
        .withHttpMethod("GET")
        .withAcceptType(acceptType)
        .withTenantId(tenantId)
        .build();
  }

  /**
   * Same path as deleteTenantItemMetadataHttpRequest, plus the eecache key and enabled headers.
   */
  protected Request getTenantItemMetadataHttpRequest(
      final String tenantId,
      final String cacheKey,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final String name) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/tenant/{name}")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .resolveTemplate("name", CodegenOperationsSupport.asString(name))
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
   * Lists the tenant's config item metadata; always over HTTP.
   */
  public CompletableFuture<TenantItemMetadataListMedia> getTenantItemsMetadata(
      @Nonnull final String service) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.item.metadata.list+json";
    final Function<Response, TenantItemMetadataListMedia> responseBodyExtractor =
        response -> response.deserialize(TenantItemMetadataListMedia.class);

    final Supplier<CompletableFuture<TenantItemMetadataListMedia>> httpCallSupplier = () ->
        getTenantItemsMetadataHttpRequest(tenantId, acceptTypeMedia, service)
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * GET on the tenant config collection path.
   */
  protected Request getTenantItemsMetadataHttpRequest(
      final String tenantId,
      final String acceptType,
      @Nonnull final String service) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/tenant")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);
  }

  /**
   * Creates or replaces a global item's metadata with a POST and returns the server's version
   * deserialized as the same media type. Nothing is written to or evicted from the cache, so
   * cached reads may still return older values.
   */
  public CompletableFuture<GlobalItemMetadataMedia> saveGlobalItemMetadata(
      @Nonnull final String service,
      @Nonnull final GlobalItemMetadataMedia globalItemMetadata) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.global.item.metadata+json";
    final Function<Response, GlobalItemMetadataMedia> responseBodyExtractor =
      response -> response.deserialize(GlobalItemMetadataMedia.class);

    // The content-type literal equals acceptTypeMedia, so the body is sent and requested in the
    // same representation.
    final Supplier<CompletableFuture<GlobalItemMetadataMedia>> httpCallSupplier = () ->
        saveGlobalItemMetadataHttpRequest(
           tenantId,
           "application/vnd.vmware.vidm.cds.global.item.metadata+json",
           acceptTypeMedia,
           service,
           globalItemMetadata
        )
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * The body is typed Object, so the helper will send any object, not only
   * GlobalItemMetadataMedia; the argument order is content type before accept type.
   */
  protected Request saveGlobalItemMetadataHttpRequest(
      final String tenantId,
      final String contentType,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final Object globalItemMetadata) {
    // POST goes to the collection path, not to a /{name} path, so any item name can only come from
    // the body.
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/global")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withContentType(contentType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.POST)
        .withBody(globalItemMetadata)
        .withContextForwardingEnabled(true);
  }

  /**
   * Saves one tenant feature flag's metadata for the tenant in x-tenant-id and returns the media
   * the server sends back.
   */
  public CompletableFuture<TenantFlagMetadataMedia> saveTenantFlagMetadata(
      @Nonnull final String service,
      @Nonnull final TenantFlagMetadataMedia tenantFlagMetadata) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.flag.metadata+json";
    final Function<Response, TenantFlagMetadataMedia> responseBodyExtractor =
      response -> response.deserialize(TenantFlagMetadataMedia.class);

    final Supplier<CompletableFuture<TenantFlagMetadataMedia>> httpCallSupplier = () ->
        saveTenantFlagMetadataHttpRequest(
           tenantId,
           "application/vnd.vmware.vidm.cds.tenant.flag.metadata+json",
           acceptTypeMedia,
           service,
           tenantFlagMetadata
        )
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Posts to the same features/tenant collection that getAllTenantFlagMetadata reads and
   * deleteAllTenantFlagMetadata clears.
   */
  protected Request saveTenantFlagMetadataHttpRequest(
      final String tenantId,
      final String contentType,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final Object tenantFlagMetadata) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/features/tenant")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withContentType(contentType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.POST)
        .withBody(tenantFlagMetadata)
        .withContextForwardingEnabled(true);
  }

  /**
   * Saves one tenant config item's metadata; like the other saves, it sends at once and does not
   * touch the cache.
   */
  public CompletableFuture<TenantItemMetadataMedia> saveTenantItemMetadata(
      @Nonnull final String service,
      @Nonnull final TenantItemMetadataMedia tenantItemMetadata) {
    final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.tenant.item.metadata+json";
    final Function<Response, TenantItemMetadataMedia> responseBodyExtractor =
      response -> response.deserialize(TenantItemMetadataMedia.class);

    final Supplier<CompletableFuture<TenantItemMetadataMedia>> httpCallSupplier = () ->
        saveTenantItemMetadataHttpRequest(
           tenantId,
           "application/vnd.vmware.vidm.cds.tenant.item.metadata+json",
           acceptTypeMedia,
           service,
           tenantItemMetadata
        )
            .execute()
            .thenApply(responseBodyExtractor);

    return httpCallSupplier.get();
  }

  /**
   * Posts to the tenant config collection path with the caller's body and content type.
   */
  protected Request saveTenantItemMetadataHttpRequest(
      final String tenantId,
      final String contentType,
      final String acceptType,
      @Nonnull final String service,
      @Nonnull final Object tenantItemMetadata) {
    return client.target(uri)
        .path("/cds/items/{service}/metadata/config/tenant")
        .resolveTemplate("service", CodegenOperationsSupport.asString(service))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withContentType(contentType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.POST)
        .withBody(tenantItemMetadata)
        .withContextForwardingEnabled(true);
  }
}
