/*
 * Supplies default Spring beans that connect two common auth callbacks to remote token clients
 * injected by Spring. The revocation check asks the token's own tenant for the token's state, and
 * the fingerprint callback forwards failure details to that tenant. Both beans return asynchronous
 * stages and never block the caller. Either bean backs off when the application defines its own.
 */
package com.vmware.vidm.token;

import com.vmware.vidm.common.auth.token.AuthTokenRevocationCheckService;
import com.vmware.vidm.common.auth.token.Token;
import com.vmware.vidm.common.auth.token.fingerprint.FingerprintFailureNotification;
import com.vmware.vidm.common.auth.token.fingerprint.FingerprintFailureNotificationService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TokenOperationAutoConfiguration {

  /**
   * Instance logger, used only while the beans are being built, to record which default
   * implementation was chosen.
   */
  private final Logger log = LoggerFactory.getLogger(TokenOperationAutoConfiguration.class);

  /**
   * Registered only when token.revocation.check.source is remote_token and no other
   * AuthTokenRevocationCheckService bean exists, so an application-defined one takes precedence.
   */
  @Bean
  @ConditionalOnMissingBean(AuthTokenRevocationCheckService.class)
  @ConditionalOnProperty(name = "token.revocation.check.source", havingValue = "remote_token")
  public AuthTokenRevocationCheckService getAuthTokenRevocationCheckService(final TokenOperations tokenOperations) {
    // Logged once when the bean is created, not on each revocation check.
    log.info("Use remote_token AuthTokenRevocationCheckService ...");
    // Each check is a remote call scoped to the token's own tenant. It yields Optional.of(true)
    // only for REVOKED; every other state gives false, never an empty Optional.
    return (Token token) ->
            tokenOperations.forTenant(token.getTenantId())
                    .getTokenInfoOrState(TokenStateMedia.class, token.getTokenId().toString())
                    .thenApply((final TokenStateMedia tokenStateMedia) ->
                            Optional.of(TokenStateTO.REVOKED == tokenStateMedia.getTokenState()));
  }

  /**
   * Registered only when no other FingerprintFailureNotificationService bean exists.
   */
  @Bean
  @ConditionalOnMissingBean(FingerprintFailureNotificationService.class)
  public FingerprintFailureNotificationService defaultFingerprintFailureNotificationService(
          FingerprintNotifyOperations fingerprintNotifyOperations) {
    // Written at startup only; individual notifications are not logged here.
    log.info("Using default FingerprintFailureNotificationService from token-rest-client");
    // Copies the notification field by field into the request media. A missing token object gives
    // a null token string rather than an exception. The trailing thenApply discards the response,
    // so a successful call completes with null. A failed remote call still completes
    // exceptionally, because thenApply does not run its function on failure.
    return (String tenantId,
            FingerprintFailureNotification fingerprintFailureNotification) -> fingerprintNotifyOperations
            .forTenant(tenantId)
            .fingerprintNotify(new TokenFingerprintFailureNotificationMedia()
                    .withTokenId(fingerprintFailureNotification.getTokenId())
                    .withToken(fingerprintFailureNotification.getToken() != null
                            ? fingerprintFailureNotification.getToken().getToken()
                            : null)
                    .withIpAddress(fingerprintFailureNotification.getIpAddress())
                    .withUserAgent(fingerprintFailureNotification.getUserAgent())
                    .withOrgNetworkId(fingerprintFailureNotification.getOrgNetworkId())
                    .withMonitoringOnly(fingerprintFailureNotification.isMonitoringMode())
            ).thenApply(res -> null);
  }
}
