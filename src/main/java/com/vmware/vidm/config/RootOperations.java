/*
 * Fetches the service root document with a GET request and returns it asynchronously as RootMedia.
 * The class keeps an immutable bundle of base URI, HTTP client, auth provider, cache client,
 * tenant and metrics publisher. The shorter constructors delegate to the six-argument one with
 * nulls, and each copy method builds a new instance with a single field changed. getServiceRoot
 * asks the protected getServiceRootHttpRequest for a Request, runs it, and deserializes the body.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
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
public class RootOperations {

    private static final Logger log = LoggerFactory.getLogger(RootOperations.class);

    protected final URI uri;
    /**
     * Sent in the x-tenant-id header; getTenantId reports it as an Optional.
     */
    protected final String tenantId;
    /**
     * Applied to every request; null when auth is disabled or was never supplied.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    public RootOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client) {
      this(uri, client, null, null, null, null);
    }

    public RootOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider) {
      this(uri, client, authProvider, null, null, null);
    }


    public RootOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider,
                                   @Nullable EECacheClient cacheClient) {
      this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * Passing a literal null as the third argument would match both this and the AuthProvider
     * overload, so it needs a cast.
     */
    public RootOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable String tenantId) {
      this(uri, client, null, null, tenantId, null);
    }

    public RootOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider,
                                   @Nullable String tenantId) {
      this(uri, client, authProvider, null, tenantId, null);
    }


    /**
     * The sole field-assigning constructor. Its order is authProvider, cacheClient, tenantId,
     * metricsPublisher, and each copy method passes arguments in exactly this order.
     */
    public RootOperations(@Nonnull URI uri,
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
    public RootOperations forUri(@Nonnull URI uri) {
      return new RootOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public RootOperations using(@Nonnull HttpClient client) {
      return new RootOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public RootOperations disableAuth() {
      return new RootOperations(uri,
                                         client,
                                        null,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    /**
     * Returns a copy with another tenant; the original keeps its own, so one base instance can
     * serve several tenants.
     */
    @Nonnull
    public RootOperations forTenant(@Nonnull String tenantId) {
      return new RootOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public RootOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
      return new RootOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    public RootOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
      return new RootOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public RootOperations disableEECache() {
      return new RootOperations(uri,
                                         client,
                                         authProvider,
                                         null, tenantId,
                                         metricsPublisher);
    }

    /**
     * Returns Optional.empty() when tenantId is null.
     */
    public Optional<String> getTenantId() {
      return Optional.ofNullable(tenantId);
    }



    
    /**
     * Requests the cds root media type and maps the reply to RootMedia. The request is executed
     * before return, and a failure in deserialize completes the future exceptionally.
     */
    public CompletableFuture<RootMedia> getServiceRoot() {
      final String acceptTypeMedia = "application/vnd.vmware.vidm.cds.root+json";
      Class<RootMedia> responseObjectClass = RootMedia.class;
      Supplier<CompletableFuture<RootMedia>> httpCallSupplier;
      httpCallSupplier = () -> getServiceRootHttpRequest(tenantId, acceptTypeMedia)
                                .execute()
                                .thenApply(response -> response.deserialize(responseObjectClass));
      return httpCallSupplier.get();
    }

    protected Request getServiceRootHttpRequest(String tenantId, String acceptType) {
      // Only builds the request, without sending it: GET on the base URI with path /cds, plus
      // tenant header, Accept type, auth provider and context forwarding. A subclass can override
      // this method to adjust the request.
      return client
          .target(uri)
          .path("/cds")
          .request()
          .withHeader("x-tenant-id", tenantId)
          .withAccept(acceptType)
          .withAuthProvider(authProvider)
          .withHttpMethod(HttpMethod.GET)
          .withContextForwardingEnabled(true);
    }


}
