/*
 * Turns a provisioning config's stored credentials into an HTTP Authorization header value,
 * asynchronously. getAuthorization chooses a path by the type of the connection's authentication
 * details. A static token is used as plain text or decrypted through the crypto gateway. OAuth2
 * client credentials have their secret resolved the same way, then exchanged for an access token
 * by OAuth2ClientTokenProvider on the business operations executor. Both paths end as a Bearer
 * value, and failures inside the future are rethrown through
 * ProvisioningConnectionUtil.handleConnectionFailure. Missing or unknown authentication details
 * throw at once rather than failing the future.
 */
package com.vmware.vidm.usergroup.provisioning.auth;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.ICryptoGatewayService;
import com.vmware.vidm.usergroup.model.business.AbstractProvisioningAuthDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningAuthorizationToken;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningConnection;
import com.vmware.vidm.usergroup.model.business.ProvisioningOAuth2ClientCredentials;
import com.vmware.vidm.usergroup.provisioning.connection.OAuth2ClientTokenProvider;
import com.vmware.vidm.usergroup.provisioning.connection.ProvisioningConnectionUtil;
import com.vmware.vidm.usergroup.provisioning.exceptions.ScimProvisioningException;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProvisioningAuthProvider {

  private static final Logger log = LoggerFactory.getLogger(ProvisioningAuthProvider.class);
  /**
   * Format pattern for the header value, e.g. token "abc" becomes "Bearer abc".
   */
  public static final String BEARER_PREFIX = "Bearer %s";

  private final ICryptoGatewayService cryptoGateway;
  private final ContextPassingExecutor executor;
  private final OAuth2ClientTokenProvider oAuth2ClientTokenProvider;

  @Autowired
  public ProvisioningAuthProvider(
      final ICryptoGatewayService cryptoGateway,
      final OAuth2ClientTokenProvider oAuth2ClientTokenProvider,
      @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor executor
  ) {
    this.cryptoGateway = cryptoGateway;
    this.oAuth2ClientTokenProvider = oAuth2ClientTokenProvider;
    this.executor = executor;
  }

  public CompletableFuture<String> getAuthorization(final ProvisioningConfig provisioningConfig) {
    final ProvisioningConnection<? extends AbstractProvisioningAuthDetails<?>> connection =
        provisioningConfig.getConnectionDetails();

    // A null connection and null authentication details both fall through to the
    // IllegalArgumentException below, thrown synchronously to the caller.
    if (connection != null && connection.getAuthenticationDetails() != null) {
      if (connection.getAuthenticationDetails() instanceof final ProvisioningAuthorizationToken authorizationToken) {
        return extractToken(
            provisioningConfig.getTenantId(),
            authorizationToken)
            .thenApply(token -> String.format(BEARER_PREFIX, token))
            .exceptionally(throwable -> ProvisioningConnectionUtil.handleConnectionFailure(provisioningConfig.getName(),
                throwable));
      } else if (connection
          .getAuthenticationDetails() instanceof final ProvisioningOAuth2ClientCredentials provisioningCredentials) {
        // The secret must be resolved first because the token request is sent with credentials
        // carrying it as plain text; thenComposeAsync runs that request on the injected executor.
        return extractSecret(

            provisioningConfig.getTenantId(),
            provisioningCredentials
        )
            .thenComposeAsync(decryptedSecret -> oAuth2ClientTokenProvider.authenticateAndGetToken(
                provisioningCredentials.withClientSecretPlainText(decryptedSecret))
            , executor)
            .thenApply(accessToken -> {
              // Only the expiry is logged, never the token; it can be null when the server omits
              // expires_in.
              log.debug("Returned access token for tenant: {} and config: {} with expires in seconds value: [{}]",
                  provisioningConfig.getTenantId(),
                  provisioningConfig.getId(),
                  accessToken.getExpiresInSeconds());
              return accessToken.getToken();
            })
            .thenApply(token -> String.format(BEARER_PREFIX, token))
            .exceptionally(
                throwable -> ProvisioningConnectionUtil.handleConnectionFailure(
                provisioningConfig.getName(), throwable));
      } else {
        // Any other kind of authentication details is rejected before a future is created.
        throw ScimProvisioningException.unsupportedAuthenticationDetails();
      }
    } else {
      throw new IllegalArgumentException("Cannot have connection details be empty");
    }
  }

  /**
   * Plain text wins over the encrypted form; blank means null, empty or whitespace only. If both
   * are blank the exception escapes getAuthorization directly, because no exceptionally handler is
   * attached yet.
   */
  private CompletableFuture<String> extractToken(final String tenantId,
      final ProvisioningAuthorizationToken authorizationToken) {
    final String token = authorizationToken.getTokenPlainText();
    if (!StringUtils.isBlank(token)) {
      return CompletableFuture.completedFuture(token);
    }
    final String encryptedToken = authorizationToken.getTokenEncrypted();

    if (!StringUtils.isBlank(encryptedToken)) {
      return cryptoGateway.decryptText(tenantId, encryptedToken);
    }

    throw new IllegalArgumentException("Ensure we have a token");
  }

  /**
   * Same precedence as extractToken, applied to the OAuth2 client secret: plain text first, then
   * decryption, else a synchronous IllegalArgumentException.
   */
  private CompletableFuture<String> extractSecret(final String tenantId,
      final ProvisioningOAuth2ClientCredentials provisioningOAuth2ClientCredentials) {
    final String plainToken = provisioningOAuth2ClientCredentials.getClientSecretPlainText();

    if (!StringUtils.isBlank(plainToken)) {
      return CompletableFuture.completedFuture(plainToken);
    }

    final String encryptedToken = provisioningOAuth2ClientCredentials.getClientSecretEncrypted();
    if (!StringUtils.isBlank(encryptedToken)) {
      return cryptoGateway.decryptText(tenantId, encryptedToken);
    }
    throw new IllegalArgumentException("Oauth2 client secret must have either plain or encrypted text");
  }


}
