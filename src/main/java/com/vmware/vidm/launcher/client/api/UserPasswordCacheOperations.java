/*
 * An immutable HTTP client for three calls on cached encrypted passwords under
 * /launch/cache/encryptedpassword: a POST stores one, a DELETE removes one by key, and a PUT
 * updates one by key. All configuration lives in final fields set only by the six-argument
 * constructor. Shorter constructors fill the missing arguments with null, and the
 * forUri/using/with/disable methods return a new instance with one field replaced instead of
 * changing this one. Each public operation asks a protected method to build a Request from the
 * current fields, executes it, and maps the result through Response.deserialize.
 */
package com.vmware.vidm.launcher.client.api;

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
import com.vmware.vidm.launcher.cache.UserPasswordCacheRequest;
import com.vmware.vidm.launcher.cache.UserPasswordCacheUpdateRequest;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "launcher", version = Version.V3_0)
public class UserPasswordCacheOperations  {
  private static final Logger log = LoggerFactory.getLogger(UserPasswordCacheOperations.class);

   /**
    * Base address. Every request appends its path to this URI.
    */
   protected final URI uri;
   /**
    * Sent as the x-tenant-id header on every request. It stays null unless a constructor taking a
    * tenant or forTenant supplied it.
    */
   protected final String tenantId;
   /**
    * Handed to withAuthProvider on every request. It is null after disableAuth or when a
    * constructor without one was used.
    */
   protected final AuthProvider authProvider;
   protected final HttpClient client;
   protected final EECacheClient cacheClient;
   protected final MetricsPublisher metricsPublisher;

  /**
   * Leaves auth, cache client, tenant and metrics publisher all null.
   */
  public UserPasswordCacheOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client) {
    this(uri, client, null, null, null, null);
  }

  public  UserPasswordCacheOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider) {
    this(uri, client, authProvider, null, null, null);
  }

  public  UserPasswordCacheOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable final EECacheClient cacheClient) {
    this(uri, client, authProvider, cacheClient, null, null);
  }

  /**
   * This overload has the same shape as the AuthProvider one above. A call passing a bare null as
   * the third argument does not compile unless it is cast to String or AuthProvider.
   */
  public  UserPasswordCacheOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final String tenantId) {
    this(uri, client, null, null, tenantId, null);
  }

  public  UserPasswordCacheOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
        @Nullable final AuthProvider authProvider,
        @Nullable final String tenantId) {
    this(uri, client, authProvider, null, tenantId, null);
  }

  /**
   * Every other constructor and copy method ends here. References are stored exactly as given,
   * with no null checks.
   */
  public UserPasswordCacheOperations(
        @Nonnull final URI uri,
        @Nonnull final HttpClient client,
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
   * The receiver is left untouched, so one configured instance can be re-targeted for a single
   * call without affecting other holders of it.
   */
  @Nonnull
  public UserPasswordCacheOperations forUri(@Nonnull final URI uri) {
    return new UserPasswordCacheOperations(uri, this.client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
  }

  @Nonnull
  public UserPasswordCacheOperations using(@Nonnull final HttpClient client) {
    return new UserPasswordCacheOperations(this.uri, client, this.authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
  }

  @Nonnull
  public UserPasswordCacheOperations disableAuth() {
    // Only the auth provider is dropped. The tenant, client and cache client carry over to the
    // copy.
    return new UserPasswordCacheOperations(this.uri, this.client, null, this.cacheClient, this.tenantId, this.metricsPublisher);
  }

  @Nonnull
  public UserPasswordCacheOperations forTenant(@Nonnull final String tenantId) {
    return new UserPasswordCacheOperations(this.uri, this.client, this.authProvider, this.cacheClient, tenantId, this.metricsPublisher);
  }

  @Nonnull
  public UserPasswordCacheOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
    return new UserPasswordCacheOperations(this.uri, this.client, authProvider, this.cacheClient, this.tenantId, this.metricsPublisher);
  }

  public UserPasswordCacheOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
    return new UserPasswordCacheOperations(this.uri, this.client, this.authProvider, this.cacheClient, this.tenantId, metricsPublisher);
  }

  @Nonnull
  public UserPasswordCacheOperations disableEECache() {
    return new UserPasswordCacheOperations(this.uri, this.client, this.authProvider, null, this.tenantId, this.metricsPublisher);
  }

  /**
   * Returns empty when the tenant is null.
   */
  public Optional<String> getTenantId() {
    return Optional.ofNullable(this.tenantId);
  }

  /**
   * 
   * 
   * Cache Encrypted Password
   * 
   * 
   */
  public CompletableFuture<Response> cacheEncryptedPassword(
      @Nonnull final UserPasswordCacheRequest request
      ) {
    // The response is deserialized into the generic Response type itself, not into a payload
    // class.
    Class<Response> responseObjectClass = Response.class;
    // The supplier is created and invoked straight away on the return line, so the request is sent
    // when this method is called, not when the future is consumed.
    final Supplier<CompletableFuture<Response>> httpCallSupplier = () ->
      this.cacheEncryptedPasswordHttpRequest(this.tenantId, "application/vnd.vmware.vidm.launcherpassword.cache.save+json", request)
        .execute()
        .thenApply(response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  /**
   * The tenant is taken as a parameter, not read from the field. The public method passes
   * this.tenantId and a save-specific media type.
   */
  protected Request cacheEncryptedPasswordHttpRequest(
        final String tenantId, final String contentType,
      @Nonnull final Object request) {
    // A POST with the request object as its body, sent to the fixed collection path with no key in
    // it.
    Request httpRequest = this.client
        .target(this.uri).path("/launch/cache/encryptedpassword")
        .request()
          .withHeader("x-tenant-id", tenantId)
          .withContentType(contentType) 
          .withAuthProvider(this.authProvider)
          .withHttpMethod(HttpMethod.POST)
          .withBody(request)
          .withContextForwardingEnabled(true);
        return httpRequest;
  }
  /**
   * 
   * 
   * Delete Encrypted Password
   * 
   * 
   */
  public CompletableFuture<Response> deleteEncryptedPassword(
      @Nonnull final String cacheKey
      ) {
    Class<Response> responseObjectClass = Response.class;
    final Supplier<CompletableFuture<Response>> httpCallSupplier = () ->
      this.deleteEncryptedPasswordHttpRequest(this.tenantId, cacheKey)
        .execute()
        .thenApply(response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  /**
   * Unlike the save and update builders, this one sets no content type and no body.
   */
  protected Request deleteEncryptedPasswordHttpRequest(
        final String tenantId,
      @Nonnull final String cacheKey) {
    Request httpRequest = this.client
        .target(this.uri).path("/launch/cache/encryptedpassword/{cacheKey}")
        .resolveTemplate("cacheKey", CodegenOperationsSupport.asString(cacheKey))
        .request()
          .withHeader("x-tenant-id", tenantId)
          .withAuthProvider(this.authProvider)
          .withHttpMethod(HttpMethod.DELETE)
          .withContextForwardingEnabled(true);
        return httpRequest;
  }
  /**
   * 
   * 
   * Update Cached Password
   * 
   * 
   */
  public CompletableFuture<Response> updatePasswordCache(
      @Nonnull final String cacheKey,
      @Nonnull final UserPasswordCacheUpdateRequest updateRequest
      ) {
    Class<Response> responseObjectClass = Response.class;
    final Supplier<CompletableFuture<Response>> httpCallSupplier = () ->
      this.updatePasswordCacheHttpRequest(this.tenantId, "application/vnd.vmware.vidm.launcherpassword.cache.update+json", cacheKey, updateRequest)
        .execute()
        .thenApply(response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  /**
   * Same templated path as the delete, but with HTTP PUT, a content type and a body.
   */
  protected Request updatePasswordCacheHttpRequest(
        final String tenantId, final String contentType,
      @Nonnull final String cacheKey, @Nonnull final Object updateRequest) {
    Request httpRequest = this.client
        .target(this.uri).path("/launch/cache/encryptedpassword/{cacheKey}")
        .resolveTemplate("cacheKey", CodegenOperationsSupport.asString(cacheKey))
        .request()
          .withHeader("x-tenant-id", tenantId)
          .withContentType(contentType) 
          .withAuthProvider(this.authProvider)
          .withHttpMethod(HttpMethod.PUT)
          .withBody(updateRequest)
          .withContextForwardingEnabled(true);
        return httpRequest;
  }
}
