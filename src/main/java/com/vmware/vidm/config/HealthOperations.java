/*
 * Sends health-check GET requests to a base URI and hands back each reply as an asynchronous
 * Boolean. Instances never change: only the six-argument constructor assigns the final fields, the
 * shorter constructors pass null for what they omit, and every copy method builds a new instance
 * with one field replaced. Each public call asks a protected builder for a Request, executes it
 * and deserializes the body. Subclasses can override the builders to alter a request before it is
 * sent.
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
public class HealthOperations {

    private static final Logger log = LoggerFactory.getLogger(HealthOperations.class);

    protected final URI uri;
    /**
     * Sent in the x-tenant-id header of each request and exposed through getTenantId; null when
     * built by a constructor without a tenant argument.
     */
    protected final String tenantId;
    /**
     * Passed to withAuthProvider on each request; null after disableAuth or when omitted at
     * construction.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    /**
     * Copied into each derived instance; only disableEECache replaces it, with null.
     */
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    public HealthOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client) {
      this(uri, client, null, null, null, null);
    }

    public HealthOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider) {
      this(uri, client, authProvider, null, null, null);
    }


    public HealthOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider,
                                   @Nullable EECacheClient cacheClient) {
      this(uri, client, authProvider, cacheClient, null, null);
    }

    /**
     * Puts tenantId in the fifth slot of the full constructor. A literal null third argument
     * matches both this and the AuthProvider overload, so callers must cast it.
     */
    public HealthOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable String tenantId) {
      this(uri, client, null, null, tenantId, null);
    }

    public HealthOperations(@Nonnull URI uri,
                                   @Nonnull HttpClient client,
                                   @Nullable AuthProvider authProvider,
                                   @Nullable String tenantId) {
      this(uri, client, authProvider, null, tenantId, null);
    }


    /**
     * Argument order is authProvider, cacheClient, tenantId, metricsPublisher, which differs from
     * the field declaration order. Every copy method below must keep this order.
     */
    public HealthOperations(@Nonnull URI uri,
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
     * Returns a copy aimed at another base URI and leaves this instance unchanged, so
     * ops.forUri(a) and ops.forUri(b) can be used side by side.
     */
    @Nonnull
    public HealthOperations forUri(@Nonnull URI uri) {
      return new HealthOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public HealthOperations using(@Nonnull HttpClient client) {
      return new HealthOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public HealthOperations disableAuth() {
      return new HealthOperations(uri,
                                         client,
                                        null,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public HealthOperations forTenant(@Nonnull String tenantId) {
      return new HealthOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public HealthOperations withAuthProvider(@Nonnull AuthProvider authProvider) {
      return new HealthOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    public HealthOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
      return new HealthOperations(uri,
                                         client,
                                         authProvider,
                                         cacheClient, tenantId,
                                         metricsPublisher);
    }

    @Nonnull
    public HealthOperations disableEECache() {
      return new HealthOperations(uri,
                                         client,
                                         authProvider,
                                         null, tenantId,
                                         metricsPublisher);
    }

    /**
     * A two-argument-constructed instance yields Optional.empty() here.
     */
    public Optional<String> getTenantId() {
      return Optional.ofNullable(tenantId);
    }



    
    /**
     * Asks for text/plain and maps the body to Boolean. The supplier is invoked at once, so the
     * request is built and executed before this method returns. An exception thrown by deserialize
     * completes the returned future exceptionally instead of being thrown here.
     */
    public CompletableFuture<Boolean> getAllOk() {
      final String acceptTypeMedia = "text/plain";
      Class<Boolean> responseObjectClass = Boolean.class;
      Supplier<CompletableFuture<Boolean>> httpCallSupplier;
      httpCallSupplier = () -> getAllOkHttpRequest(tenantId, acceptTypeMedia)
                                .execute()
                                .thenApply(response -> response.deserialize(responseObjectClass));
      return httpCallSupplier.get();
    }

    /**
     * Only builds the request: GET on the base URI with path /cds/health, tenant header, Accept
     * type, auth provider and context forwarding. The tenant comes in as a parameter, which the
     * public method always fills from the field.
     */
    protected Request getAllOkHttpRequest(String tenantId, String acceptType) {
      return client
          .target(uri)
          .path("/cds/health")
          .request()
          .withHeader("x-tenant-id", tenantId)
          .withAccept(acceptType)
          .withAuthProvider(authProvider)
          .withHttpMethod(HttpMethod.GET)
          .withContextForwardingEnabled(true);
    }

    
    /**
     * Same flow as getAllOk, but against the readiness path.
     */
    public CompletableFuture<Boolean> getServiceReady() {
      final String acceptTypeMedia = "text/plain";
      Class<Boolean> responseObjectClass = Boolean.class;
      Supplier<CompletableFuture<Boolean>> httpCallSupplier;
      httpCallSupplier = () -> getServiceReadyHttpRequest(tenantId, acceptTypeMedia)
                                .execute()
                                .thenApply(response -> response.deserialize(responseObjectClass));
      return httpCallSupplier.get();
    }

    /**
     * Differs from getAllOkHttpRequest only in the /cds/health/ready path.
     */
    protected Request getServiceReadyHttpRequest(String tenantId, String acceptType) {
      return client
          .target(uri)
          .path("/cds/health/ready")
          .request()
          .withHeader("x-tenant-id", tenantId)
          .withAccept(acceptType)
          .withAuthProvider(authProvider)
          .withHttpMethod(HttpMethod.GET)
          .withContextForwardingEnabled(true);
    }


}
