package com.vmware.vidm.federation;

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

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations for retrieving failure context of federated authentication flows by contextId
 */
@Gateway(service = "federation", version = Version.V3_0)
public class FailureContextOperations {

  private static final Logger log = LoggerFactory.getLogger(FailureContextOperations.class);

  /**
   * Retry is off for every constructor that does not take an explicit flag.
   */
  private final static boolean NO_RETRY = Boolean.FALSE;
  protected final URI uri;
  protected final String tenantId;
  protected final AuthProvider authProvider;
  protected final HttpClient client;
  protected final EECacheClient cacheClient;
  protected final MetricsPublisher metricsPublisher;
  /**
   * This is set only in the constructor. withRetryEnabled returns a copy rather than changing it.
   */
  protected boolean retryEnabled = NO_RETRY;

  /**
   * The shorter constructors delegate to the full one. They pass null for each omitted
   * collaborator and turn retry off.
   */
  public FailureContextOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
    this(uri, client, null, null, null, null, NO_RETRY);
  }

  public FailureContextOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider) {
    this(uri, client, authProvider, null, null, null, NO_RETRY);
  }

  public FailureContextOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable EECacheClient cacheClient) {
    this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
  }

  public FailureContextOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final String tenantId) {
    this(uri, client, null, null, tenantId, null, NO_RETRY);
  }

  public FailureContextOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable final String tenantId) {
    this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
  }

  public FailureContextOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
    this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
  }

  public FailureContextOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher, @Nullable final boolean retryEnabled) {
    this.uri = uri;
    this.client = client;
    this.authProvider = authProvider;
    this.cacheClient = cacheClient;
    this.tenantId = tenantId;
    this.metricsPublisher = metricsPublisher;
    this.retryEnabled = retryEnabled;
  }

  /**
   * Set new URI for this operation.
   *
   * @param uri                New URI.
   * @return New operation with URI changed.
   */
  @Nonnull
  public FailureContextOperations forUri(@Nonnull final URI uri) {
    // Each copy method passes every other field through unchanged, so chained calls keep the
    // earlier settings and this instance stays as it was.
    return new FailureContextOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set new HTTP client for this operation.
   *
   * @param client             New HTTP client.
   * @return New operation with HTTP client changed.
   */
  @Nonnull
  public FailureContextOperations using(@Nonnull final HttpClient client) {
    return new FailureContextOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Disable authorization for this operation.
   *
   * @return New operation with authorization disabled.
   */
  @Nonnull
  public FailureContextOperations disableAuth() {
    // The request builder then receives a null auth provider for every call made through the copy.
    return new FailureContextOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set new tenant ID for this operation.
   *
   * @param tenantId           New tenant ID.
   * @return New operation with tenant ID changed.
   */
  @Nonnull
  public FailureContextOperations forTenant(@Nonnull final String tenantId) {
    return new FailureContextOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set new authorization provider for this operation.
   *
   * @param authProvider       New authorization provider.
   * @return New operation with authorization provider changed.
   */
  @Nonnull
  public FailureContextOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
    return new FailureContextOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set new metric publisher
   *
   * @param metricsPublisher For publishing metrics.
   * @return New operation with metric publisher set.
   */
  public FailureContextOperations withMetricsPublisher(MetricsPublisher metricsPublisher){
    return new FailureContextOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set whether retry is enabled for this operation. Retry only takes effect for GET APIs.
   *
   * @param retryEnabled to enable retry for current API.
   * @return New operation with retry setting changed.
   */
  public FailureContextOperations withRetryEnabled(final boolean retryEnabled) {
    // The only request here is a GET, so a true flag turns on retry for getLoginFailureContext.
    return new FailureContextOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Disable EE caching for this operation.
   *
   * @return New operation with EE caching disabled.
   */
  @Nonnull
  public FailureContextOperations disableEECache() {
    // Only the cache client is replaced with null. Every other setting carries over.
    return new FailureContextOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
  }

  public Optional<String> getTenantId() {
    // This is empty when a constructor that omits the tenant was used, or when null was passed.
    return Optional.ofNullable(tenantId);
  }

  /**
   * Retrieve failure context of federated authentication flows by context id
   *
   * @param contextId  The authentication context id
   * @return LoginFailureContextMedia
   */
  public CompletableFuture<LoginFailureContextMedia> getLoginFailureContext(
      @Nonnull final UUID contextId) {
    // This is sent as the Accept header. The response body is then deserialized into
    // LoginFailureContextMedia.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.loginfailurecontext+json";
    final Class<LoginFailureContextMedia> responseObjectClass = LoginFailureContextMedia.class;

      // The request is built inside the supplier, so it uses the fields as they are at call time.
      // It is invoked at once, so each call sends one GET, plus whatever retries enableRetry adds.
      // Because deserialize runs inside thenApply, a failure there completes the returned future
      // exceptionally.
      final Supplier<CompletableFuture<LoginFailureContextMedia>> httpCallSupplier =
          () -> getLoginFailureContextHttpRequest(tenantId, acceptTypeMedia, contextId)
              .execute()
              .thenApply(response -> response.deserialize(responseObjectClass));
   return httpCallSupplier.get();
 }

  /**
   * This method is protected so a subclass can change the request. The header uses the tenantId
   * parameter, which getLoginFailureContext fills from the field. The UUID is converted to a
   * string and substituted for {contextId} in the path.
   */
  protected com.vmware.vidm.common.http.client.Request getLoginFailureContextHttpRequest(String tenantId,
      String acceptType, @Nonnull final UUID contextId) {
    com.vmware.vidm.common.http.client.Request request = client.target(uri)
            .path("/federation/internal/failurecontext/{contextId}")
            .resolveTemplate("contextId", CodegenOperationsSupport.asString(contextId))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // if retry is enabled for current API, then retry is enabled for GET HTTP.
      request = (HttpMethod.GET.name().equals(HttpMethod.GET.name()) && retryEnabled) ? request.enableRetry() : request;
    // Both sides of the equals above are GET's name, so it is always true. Retry is therefore
    // added exactly when retryEnabled is true.
    return request;
  
  }
  
  
}
