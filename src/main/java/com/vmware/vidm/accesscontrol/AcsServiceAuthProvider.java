/*
 * Supplies the gateway mesh with a service access token for the access control service, obtained
 * through an OAuth2 client-credentials grant for the root tenant. The constructor passes
 * GatewayAuthProvider a lambda that, on each call, builds a token request and hands it to
 * ACSServiceTokenGranter, then maps the resulting token into a GatewayToken. Each stage runs on
 * the serviceTokenOperationsExecutor. The superclass is initialized only after construction, in
 * the PostConstruct method.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.vidm.accesscontrol.exceptions.InvalidUrlException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.TokenGenerationException;
import com.vmware.vidm.accesscontrol.model.ClientAuthorization;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.tokengranter.ACSServiceTokenGranter;
import com.vmware.vidm.accesscontrol.util.TokenRequestBuilder;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.gateway.mesh.GatewayAuthProvider;
import com.vmware.vidm.common.gateway.mesh.GatewayToken;

import jakarta.annotation.PostConstruct;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when the authz Spring profile is active.
 */
@Service
@Profile("authz")
public class AcsServiceAuthProvider extends GatewayAuthProvider {
  private static final Logger log = LoggerFactory.getLogger(AcsServiceAuthProvider.class);

  @Autowired
  public AcsServiceAuthProvider(
      @Value("${accesscontrol.auth.client.id:}") final String clientId,
      @Value("${accesscontrol.auth.client.secret.encrypted:}")
          final String clientSecretEncrypted,
      @Value("${accesscontrol.servicetoken.issuer.url:${accesscontrol.saas.url}}")
          final String issuerUrl,
      @Qualifier(ACSServiceConstants.ACS_CONFIG_ENCRYPTER) ConfigEncrypter configEncrypter,
      @Qualifier("gateway-mesh-root-tenant-provider")
          final Supplier<String> rootTenantIdSupplier,
      final ApplicationContext applicationContext,
      @Qualifier("serviceTokenOperationsExecutor")
          final ContextPassingExecutor executor) {
    // The superclass receives a supplier of futures, so no token is requested while this
    // constructor runs; each invocation of the lambda starts a fresh request.
    super(
        () -> {
          // With no root tenant supplier, the future completes with null instead of failing, and
          // none of the later stages run.
          if (rootTenantIdSupplier == null) {
            log.info("No root tenant configured. Returning empty ACS Token.");
            return CompletableFuture.completedFuture(null);
          }

          // The granter is fetched from the application context only when the compose stage runs,
          // not when this constructor executes.
          final Supplier<ACSServiceTokenGranter> tokenGranterSupplier =
              () -> applicationContext.getBean(ACSServiceTokenGranter.class);

          // The client secret is decrypted each time a request is built. The request uses an empty
          // scope list, the client id both on its own and inside the client authorization, and the
          // root tenant id read at that moment.
          return CompletableFuture.supplyAsync(
                  () ->
                      new TokenRequestBuilder(null)
                          .withClientId(clientId)
                          .withClientAuthorization(
                              new ClientAuthorization(
                                  clientId, configEncrypter.decrypt(clientSecretEncrypted)))
                          .withGrantType(GrantType.CLIENT_CREDENTIALS)
                          .withScope(new ArrayList<>())
                          .withTenantId(rootTenantIdSupplier.get())
                          .withTenantUriNormalizer(aTenantUriNormalizer(issuerUrl))
                          .build(),
                  executor)
              .thenComposeAsync(
                  tokenRequest -> tokenGranterSupplier.get().grant(tokenRequest), executor)
              .exceptionally(
                  ex -> {
                    // Any failure in building the request or granting the token reaches this
                    // handler.
                    final Throwable t = ExceptionUtils.cleanse(ex);
                    log.error("Failed to acquire ACS Service token.", t);
                    // Because this throws instead of returning a value, the future completes
                    // exceptionally with this exception, and the logging and mapping stage below
                    // is skipped.
                    throw TokenGenerationException.failedToGenerateAcsServiceToken(t);
                  })
              .thenApplyAsync(
                  oAuth2Token -> {
                    log.info(
                        "Successfully acquired ACS Service token. Expiry:" + "{}",
                        oAuth2Token.getExpiration());
                    // The token's expiration must be non-null here, since it is read for the log
                    // line and converted to an Instant for the GatewayToken.
                    return new GatewayToken(
                        oAuth2Token.getAccessToken(), oAuth2Token.getExpiration().toInstant());
                  },
                  executor);
        });
  }

  /**
   * Lowercases the entire configured URL, including any path or query, before parsing it. The
   * issuer path then replaces whatever path it had, so only the scheme, host, port and query of
   * the configured value survive.
   */
  private static TenantUriNormalizer aTenantUriNormalizer(final String saasUrl) {
    return (final String issuerPath) -> {
      try {
        final URIBuilder uriBuilder = new URIBuilder(StringUtils.lowerCase(saasUrl));
        return uriBuilder.setPath(issuerPath).build().toString();
      } catch (URISyntaxException e) {
        // The message names the configured URL rather than the issuer path, because only parsing
        // that URL can fail here.
        throw new InvalidUrlException("Failed to normalize uri : " + saasUrl);
      }
    };
  }

  /**
   * The superclass init runs only after Spring has built this bean, so the token supplier passed
   * to super is already in place.
   */
  @PostConstruct
  public void setup() {
    super.init();
  }
}
