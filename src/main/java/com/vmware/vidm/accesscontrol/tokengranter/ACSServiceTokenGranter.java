/*
 * Issues the token for the ACS grant, replacing the inherited generation step with one that
 * authenticates using a one-time value. It asks the bootstrap OTA cache service for that value,
 * wraps it in an AuthProvider, and hands the provider to the token service's self-auth token call.
 * Both steps run on the executor inherited from the parent.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.vmware.vidm.accesscontrol.BootstrapOtaCacheService;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TenantUriNormalizer;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.AuthProvider;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * acs-token granter
 */
@Service
public class ACSServiceTokenGranter extends ClientCredentialsTokenGranter {

  /**
   * Scheme prefix of the header value; the trailing space separates it from the one-time value.
   */
  private static final String OTA_AUTH_HEADER_PREFIX = "ACS ";

  /**
   * Set once by the constructor and used only in generateToken.
   */
  BootstrapOtaCacheService bootstrapOTACacheService;

  @Autowired
  public ACSServiceTokenGranter(
      @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
      TokenService tokenService,
      OAuth2ClientService oauth2ClientService,
      BootstrapOtaCacheService bootstrapOTACacheService,
      final ServiceConfigProperties serviceConfigProperties,
      final EffectiveRulesService effectiveRulesService,
      final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
      final ExternalTokenService externalTokenService) {
    super(executor, tokenService, oauth2ClientService, serviceConfigProperties,
        effectiveRulesService, effectiveRulesInTokenMapper, externalTokenService);
    this.bootstrapOTACacheService = bootstrapOTACacheService;
  }

  @Override
  protected CompletableFuture<OAuth2Token> generateToken(
      GrantType grantType,
      String tenantId,
      OAuth2Client oAuth2Client,
      OAuth2AuthenticationContext oAuth2AuthenticationContext,
      TenantUriNormalizer tenantUriNormalizer,
      TokenFingerprintMetadata tokenFingerprintMetadata) {
    // The AuthProvider ignores its argument and always yields the same header, so an OTA of abc
    // gives "ACS abc". If generateOTA fails, the returned future fails and no token is requested.
    return bootstrapOTACacheService.generateOTA()
        .thenApplyAsync(
            ota -> (AuthProvider) none ->
                CompletableFuture.completedFuture(Optional.of(OTA_AUTH_HEADER_PREFIX + ota)),
            executor)
        .thenComposeAsync(
            otaAuthProvider -> tokenService.generateAcsSelfAuthToken(
                tenantId, oAuth2Client, oAuth2AuthenticationContext,
                tenantUriNormalizer, otaAuthProvider),
            executor);
  }
}
