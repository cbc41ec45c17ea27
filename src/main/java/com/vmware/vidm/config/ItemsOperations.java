/*
 * Sends DELETE requests that clear either the config items or the feature flags of one named
 * service, and returns each reply deserialized as RootMedia. Instances are immutable: the
 * six-argument constructor alone assigns the fields, and every copy method returns a new instance
 * with one field swapped, so a configured instance can be shared. Each public delete passes the
 * tenant, the Accept media type and the service name to a protected builder. The builder
 * substitutes the name into a path template and returns a Request, which the public method then
 * executes and deserializes.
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

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "cds", version = Version.V3_0)
public class ItemsOperations {

    private static final Logger log = LoggerFactory.getLogger(ItemsOperations.class);

    protected final URI uri;
    /**
     * Becomes the x-tenant-id header on every delete; null unless a constructor or forTenant
     * supplied it.
     */
    protected final String tenantId;
    /**
     * Handed to withAuthProvider on each request; disableAuth produces a copy where it is null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Carried into each copy unchanged; disableEECache is the one copy method that sets it to
     * null.
     */
    protected final EECacheClient cacheClient;
    /**
     * Carried into each copy; only withMetricsPublisher replaces it.
     */
    protected final MetricsPublisher metricsPublisher;

    public ItemsOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client) {
      this(uri, client, null, null, null, null);
    }

    public ItemsOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider) {
      this(uri, client, authProvider, null, null, null);
    }


    public ItemsOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider,
                                   @Nullable EECacheClient cacheClient) {
      this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * A literal null third argument is ambiguous between this String overload and the AuthProvider
     * one, so it must be cast.
     */
    public ItemsOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable String tenantId) {
      this(uri, client, null, null, tenantId, null);
    }

    public ItemsOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider,
                                   @Nullable String tenantId) {
      this(uri, client, authProvider, null, tenantId, null);
    }


    /**
     * Parameter order is authProvider, cacheClient, tenantId, metricsPublisher, not the field
     * order; copy methods depend on it.
     */
    public ItemsOperations(@Nonnull URI uri,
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

    @Nonnull
    public ItemsOperations forUri(@Nonnull URI uri) {
      return new ItemsOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    /**
     * The copy keeps every setting except the client, so requests from it go through the new
     * HttpClient.
     */
    @Nonnull
    public ItemsOperations using(@Nonnull HttpClient client) {
      return new ItemsOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public ItemsOperations disableAuth() {
      return new ItemsOperations(uri,
                                         client,
                                        null,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public ItemsOperations forTenant(@Nonnull String tenantId) {
      return new ItemsOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public ItemsOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
      return new ItemsOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    public ItemsOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
      return new ItemsOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public ItemsOperations disableEECache() {
      return new ItemsOperations(uri,
                                         client,
                                         authProvider,
                                         null, tenantId,
                                         metricsPublisher);
    }

    /**
     * Empty when no tenant was given.
     */
    public Optional<String> getTenantId() {
      return Optional.ofNullable(tenantId);
    }



    
    /**
     * Deletes all config items for the given service. It accepts the cds root media type and maps
     * the body to RootMedia. The request is executed before this method returns, and a deserialize
     * failure completes the future exceptionally.
     */
    public CompletableFuture<RootMedia> deleteAllConfigItems(@Nonnull String service) {
      final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
      Class<RootMedia> responseObjectClass = RootMedia.class;
      Supplier<CompletableFuture<RootMedia>> httpCallSupplier;
      // The supplier captures service and the tenantId field, so the builder always sees this
      // instance's tenant.
      httpCallSupplier = () -> deleteAllConfigItemsHttpRequest(tenantId, acceptTypeMedia, service)
                                .execute()
                                .thenApply(response -> response.deserialize(responseObjectClass));
      return httpCallSupplier.get();
    }

    protected Request deleteAllConfigItemsHttpRequest(
            String tenantId, String acceptType, @Nonnull String service
        ) {
      // resolveTemplate fills {service} with CodegenOperationsSupport.asString(service). For
      // example, a service whose string form is alpha yields the path
      // /cds/items/cds/items/alpha/config.
      return client
          .target(uri)
          .path("/cds/items/cds/items/{service}/config")
          .resolveTemplate("service", CodegenOperationsSupport.asString(service))
          .request()
          .withHeader("x-tenant-id", tenantId)
          .withAccept(acceptType)
          .withAuthProvider(authProvider)
          .withHttpMethod(HttpMethod.DELETE)
          .withContextForwardingEnabled(true);
    }

    
    /**
     * Same flow as deleteAllConfigItems, but aimed at the features path and still returning
     * RootMedia.
     */
    public CompletableFuture<RootMedia> deleteAllFeatureFlags(@Nonnull String service) {
      final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
      Class<RootMedia> responseObjectClass = RootMedia.class;
      Supplier<CompletableFuture<RootMedia>> httpCallSupplier;
      httpCallSupplier = () -> deleteAllFeatureFlagsHttpRequest(tenantId, acceptTypeMedia, service)
                                .execute()
                                .thenApply(response -> response.deserialize(responseObjectClass));
      return httpCallSupplier.get();
    }

    protected Request deleteAllFeatureFlagsHttpRequest(
            String tenantId, String acceptType, @Nonnull String service
        ) {
      // Identical to the config builder apart from the literal features segment, so a change to
      // headers or auth must be made in both.
      return client
          .target(uri)
          .path("/cds/items/cds/items/{service}/features")
          .resolveTemplate("service", CodegenOperationsSupport.asString(service))
          .request()
          .withHeader("x-tenant-id", tenantId)
          .withAccept(acceptType)
          .withAuthProvider(authProvider)
          .withHttpMethod(HttpMethod.DELETE)
          .withContextForwardingEnabled(true);
    }


}
