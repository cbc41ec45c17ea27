/*
 * Claims a one-time token against a remote token endpoint and turns the reply into a suite token
 * string. The constructor fixes the base URI, HTTP client and auth provider. Each claimOtaToken
 * call builds one authenticated POST from them to the fixed claim path under that URI, and the
 * caller gets a future back instead of blocking.
 */
package com.vmware.vidm.common.vertx.operations;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.vertx.ota.media.OTATokenRequestMediaType;
import com.vmware.vidm.common.vertx.ota.media.OTATokenResponseMediaType;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stopgap operations for running via OTA tokens on vert.x services.
 */
@Gateway(service = "tokenservice", version = Version.V1_0)
public class OTATokenStopGapOperations {
  private static final Logger log = LoggerFactory.getLogger(OTATokenStopGapOperations.class);

  @VisibleForTesting
  static final String CLAIM_OTA_API_PATH = "/SAAS/jersey/manager/api/otatoken/claimota";

  private final URI uri;
  private final AuthProvider authProvider;
  private final HttpClient client;

  public OTATokenStopGapOperations(URI uri, HttpClient client,  AuthProvider authProvider) {
    this.uri = uri;
    this.client = client;
    this.authProvider = authProvider;
  }

  /**
   * The tenant id goes out as the x-tenant-id header, and the OTA and resource form the request
   * body. On any failure the error is logged and rethrown from exceptionally, so the returned
   * future completes exceptionally rather than yielding null.
   */
  public CompletableFuture<String> claimOtaToken(final String ota, final String resource, String tenantId) {
    return client
        .target(uri)
        .path(CLAIM_OTA_API_PATH)
        .request()
        .withAuthProvider(authProvider)
        .withHeader("x-tenant-id", tenantId)
        .withAccept(OTATokenResponseMediaType.MEDIA_TYPE_NAME)
        .withContentType(OTATokenRequestMediaType.MEDIA_TYPE_NAME)
        .post(OTATokenResponseMediaType.class, new OTATokenRequestMediaType(ota, resource)
      ).thenApply(otaTokenResponseMedia -> otaTokenResponseMedia.getSuiteToken())
      .exceptionally(throwable -> {
        log.error("Gateway call for /claimota failed.", throwable);
        throw new RuntimeException("Gateway call for /claimota failed.", throwable);
      });
  }
}
