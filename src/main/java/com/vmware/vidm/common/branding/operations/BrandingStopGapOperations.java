/*
 * Fetches a tenant's branding settings as a JSON map from the SAAS branding endpoint, and looks in
 * an external cache first when one is configured. getBranding builds a per-tenant cache key and
 * tries the cache. A cache miss or a cache error falls through to the HTTP call. Cached and HTTP
 * payloads are both parsed by getJsonAsMap. An HTTP failure is logged and becomes an empty map
 * instead of a failed future. The outgoing request also carries the cache key and a flag saying
 * whether caching is on, so the server side can use the same key.
 */
package com.vmware.vidm.common.branding.operations;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.eecache.KeyBuilder;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "SAAS", version = Version.V2_0)
public class BrandingStopGapOperations {

   private static final Logger log = LoggerFactory.getLogger(BrandingStopGapOperations.class);
   private static final String X_TENANT_ID_HEADER = "x-tenant-id";
   private static final String BRANDING_API_PATH = "/SAAS/jersey/manager/api/branding";
   private static final String BRANDING_MEDIA_TYPE = "application/vnd.vmware.horizon.manager.branding+json";
   /**
    * Key template: the braced parts are filled by KeyBuilder through withTenantId and
    * withAcceptType, so the key differs per tenant and per media type.
    */
   private static final String BRANDING_CACHE_KEY = "GET-BRANDING-{x-tenant-id}-{x-accept-type}";

   /**
    * The anonymous subclass keeps the full generic type Map<String, Object> at runtime, so Jackson
    * builds a map of that shape rather than working from an erased raw type.
    */
   private static final TypeReference<Map<String, Object>> MAP_TYPE_REFERENCE = new TypeReference<>() {
   };

   private final URI uri;
   private final HttpClient client;
   private final AuthProvider authProvider;
   private final EECacheClient cacheClient;

   /**
    * No auth provider and no cache, so every getBranding call goes straight to HTTP and the
    * request's eecache-enabled header is "false".
    */
   public BrandingStopGapOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
      this(uri, client, null, null);
   }

   /**
    * authProvider may be null and is handed to the request as is. A null cacheClient turns off the
    * cache lookup in getBranding.
    */
   public BrandingStopGapOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable EECacheClient cacheClient) {
      this.uri = uri;
      this.client = client;
      this.authProvider = authProvider;
      this.cacheClient = cacheClient;
   }

   public CompletableFuture<Map<String, Object>> getBranding(final String tenantId) {
      String cacheKey = getBrandingCacheKey(tenantId);

      // Wrapping the call in a Supplier delays it, so the HTTP request is sent only on a cache
      // miss or when there is no cache. Failures log only the exception message and resolve to an
      // empty map.
      Supplier<CompletableFuture<Map<String, Object>>> httpCallSupplier = () ->
         getBrandingHttpRequest(tenantId, cacheKey)
            .execute()
            .thenApply(response -> response.deserialize(this::getJsonAsMap))
            .exceptionally(e -> {
               log.warn("Failed to get branding for tenant {} from {}: {}", tenantId, uri, e.getMessage());
               return Collections.emptyMap();
            });

      if (cacheClient != null) {
         // exceptionally turns any cache error into Optional.empty(), so a broken cache acts like
         // a miss and the code still falls back to HTTP.
         return cacheClient.getQuietly(cacheKey, this::getJsonAsMap)
            .exceptionally(e -> {
               log.warn("Failed to get from eecache [key:{}]", cacheKey, e);
               return Optional.empty();
            })
            .thenCompose(optional -> optional
               .map(CompletableFuture::completedFuture)
               .orElseGet(httpCallSupplier));
      }

      // No cache is configured, so the HTTP call runs directly.
      return httpCallSupplier.get();
   }

   /**
    * The cache and HTTP paths share this parser. An IOException on bad JSON returns an empty map,
    * so callers can't tell malformed branding from no branding.
    */
   private Map<String, Object> getJsonAsMap(InputStream inputStream) {
      try {
         return DatabindCodec.mapper().readValue(inputStream, MAP_TYPE_REFERENCE);
      } catch (IOException e) {
         log.error("Failed to deserialize branding for tenant: {}", e.getMessage());
         return Collections.emptyMap();
      }
   }

   /**
    * Builds a GET to BRANDING_API_PATH under uri, naming the tenant in x-tenant-id and asking for
    * the branding media type. It is package-visible so tests can inspect the headers.
    */
   @VisibleForTesting
   Request getBrandingHttpRequest(String tenantId, String cacheKey) {
      return client.target(uri)
            .path(BRANDING_API_PATH)
            .request()
            .withHeader(X_TENANT_ID_HEADER, tenantId)
            .withAccept(BRANDING_MEDIA_TYPE)
            .withHeader("x-vidm-eecache-key", cacheKey)
            .withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null))
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET);
   }

   /**
    * The key uses the same media type that the request sends as Accept, so cached entries match
    * what the endpoint returns.
    */
   private static String getBrandingCacheKey(String tenantId) {
      return new KeyBuilder(BRANDING_CACHE_KEY)
         .withAcceptType(BRANDING_MEDIA_TYPE)
         .withTenantId(tenantId)
         .build();
   }
}
