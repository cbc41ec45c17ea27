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
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations for device type detection
 */
@Gateway(service = "federation", version = Version.V3_0)
public class DevicedetectionOperations {

  /**
   * Every field is set only in the constructor, so a configured instance never changes. The copy
   * methods below build a new instance and leave this one as it was.
   */
  private static final Logger log = LoggerFactory.getLogger(DevicedetectionOperations.class);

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
  protected boolean retryEnabled = NO_RETRY;

  /**
   * The shorter constructors delegate to the full one. They pass null for each collaborator they
   * omit and turn retry off.
   */
  public DevicedetectionOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
    this(uri, client, null, null, null, null, NO_RETRY);
  }

  public DevicedetectionOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider) {
    this(uri, client, authProvider, null, null, null, NO_RETRY);
  }

  public DevicedetectionOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable EECacheClient cacheClient) {
    this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
  }

  public DevicedetectionOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final String tenantId) {
    this(uri, client, null, null, tenantId, null, NO_RETRY);
  }

  public DevicedetectionOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable final String tenantId) {
    this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
  }

  public DevicedetectionOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
      @Nullable final AuthProvider authProvider,
      @Nullable EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
    this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
  }

  public DevicedetectionOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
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
  public DevicedetectionOperations forUri(@Nonnull final URI uri) {
    // Each copy method passes every other field through unchanged, so chained calls such as
    // forTenant(t).withRetryEnabled(true) keep the earlier settings.
    return new DevicedetectionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set new HTTP client for this operation.
   *
   * @param client             New HTTP client.
   * @return New operation with HTTP client changed.
   */
  @Nonnull
  public DevicedetectionOperations using(@Nonnull final HttpClient client) {
    return new DevicedetectionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Disable authorization for this operation.
   *
   * @return New operation with authorization disabled.
   */
  @Nonnull
  public DevicedetectionOperations disableAuth() {
    // The request builder then receives a null auth provider for every call made through the copy.
    return new DevicedetectionOperations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set new tenant ID for this operation.
   *
   * @param tenantId           New tenant ID.
   * @return New operation with tenant ID changed.
   */
  @Nonnull
  public DevicedetectionOperations forTenant(@Nonnull final String tenantId) {
    return new DevicedetectionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set new authorization provider for this operation.
   *
   * @param authProvider       New authorization provider.
   * @return New operation with authorization provider changed.
   */
  @Nonnull
  public DevicedetectionOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
    return new DevicedetectionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set new metric publisher
   *
   * @param metricsPublisher For publishing metrics.
   * @return New operation with metric publisher set.
   */
  public DevicedetectionOperations withMetricsPublisher(MetricsPublisher metricsPublisher){
    return new DevicedetectionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Set whether retry is enabled for this operation. Retry only takes effect for GET APIs.
   *
   * @param retryEnabled to enable retry for current API.
   * @return New operation with retry setting changed.
   */
  public DevicedetectionOperations withRetryEnabled(final boolean retryEnabled) {
    // This class sends only a POST, so the flag has no effect on its request.
    return new DevicedetectionOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
  }

  /**
   * Disable EE caching for this operation.
   *
   * @return New operation with EE caching disabled.
   */
  @Nonnull
  public DevicedetectionOperations disableEECache() {
    // Only the cache client is replaced with null. Tenant, auth, metrics and retry settings carry
    // over.
    return new DevicedetectionOperations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
  }

  public Optional<String> getTenantId() {
    // This is empty when a constructor that omits the tenant was used, or when null was passed.
    return Optional.ofNullable(tenantId);
  }

  /**
   * Handle device type detection
   *
   * @param deviceType    The device type parsed
   * @param contextId    This is session identifier for authentication flow
   * @return ResponseObject
   */
  public CompletableFuture<Response> processDeviceType(final String deviceType, final String contextId) {
    final Class<Response> responseObjectClass = Response.class;

      // The request is built inside the supplier, so it reads uri, client, tenantId and
      // authProvider at call time. The supplier is invoked at once, so each call sends exactly one
      // POST. Because deserialize runs inside thenApply, a failure there completes the returned
      // future exceptionally.
      final Supplier<CompletableFuture<Response>> httpCallSupplier =
          () -> processDeviceTypeHttpRequest(tenantId, "application/x-www-form-urlencoded", deviceType, contextId)
              .execute()
              .thenApply(response -> response.deserialize(responseObjectClass));
   return httpCallSupplier.get();
 }

  /**
   * This method is protected so a subclass can change how the request is built. The header uses
   * the tenantId parameter, which processDeviceType fills from the field. deviceType and contextId
   * go as two attributes of a url-encoded form body.
   */
  protected com.vmware.vidm.common.http.client.Request processDeviceTypeHttpRequest(String tenantId,
      String contentType, final String deviceType, final String contextId) {
    com.vmware.vidm.common.http.client.Request request = client.target(uri)
            .path("/federation/auth/login/input/devicetype")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withContentType(contentType)
            .withFormAttribute("deviceType", CodegenOperationsSupport.asStrings(deviceType, ""))
            .withFormAttribute("contextId", CodegenOperationsSupport.asStrings(contextId, ""))
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.POST)
        .withContextForwardingEnabled(true);

    // if retry is enabled for current API, then retry is enabled for GET HTTP.
      request = ("POST".equals(HttpMethod.GET.name()) && retryEnabled) ? request.enableRetry() : request;
    // The condition above compares the literal "POST" with GET's name, so it is always false.
    // retryEnabled therefore never adds retry to this request, which keeps to the GET-only rule
    // stated in withRetryEnabled.
    return request;
  
  }
  
  
}
