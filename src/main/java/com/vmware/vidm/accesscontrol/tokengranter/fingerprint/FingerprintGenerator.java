/*
 * Decides for each token request whether a fingerprint claim belongs in the token, and if so
 * builds that claim and stores it on the request's client authentication context.
 * addFingerprintClaimIfRequired first calls checkIfFingerPrintClaimsRequired. That method skips
 * client-credentials requests from a client holding the system scope, and otherwise requires both
 * the tenant setting and the client flag to be on. If the claim is required, the criteria
 * validator runs next and then addFingerprintClaim. That step reads the tenant's JSON fingerprint
 * config, passes its user agent, IP and monitoring options to a FingerprintBuilder, and writes the
 * result into the same context object it returns.
 */
package com.vmware.vidm.accesscontrol.tokengranter.fingerprint;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.config.TenantConfigProvider;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.fingerprint.config.TokenFingerprintConfig;
import com.vmware.vidm.common.auth.token.fingerprint.generate.FingerprintBuilder;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FingerprintGenerator {

    private static final Logger log = LoggerFactory.getLogger(FingerprintGenerator.class);

    /**
     * One static mapper is shared by every call and is used only to parse the tenant's
     * TokenFingerprintConfig JSON.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Tenant-config callbacks continue on this executor, which is injected as the
     * "businessOperationsExecutor" bean.
     */
    private ContextPassingExecutor executor;
    private FingerprintGenerationCriteriaValidator fingerprintGenerationCriteriaValidator;
    private TenantConfigProvider tenantConfigProvider;

    @Autowired
    public FingerprintGenerator(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
            FingerprintGenerationCriteriaValidator fingerprintGenerationCriteriaValidator,
            TenantConfigProvider tenantConfigProvider) {
        this.executor = executor;
        this.fingerprintGenerationCriteriaValidator = fingerprintGenerationCriteriaValidator;
        this.tenantConfigProvider = tenantConfigProvider;
    }

    /**
     * Completes with the same context object that was passed in, modified in place when a claim is
     * added. If the validator's future fails, the returned future fails as well and no claim is
     * set.
     */
    public CompletableFuture<OAuth2AuthenticationContext> addFingerprintClaimIfRequired(OAuth2AuthenticationContext oauth2AuthenticationContext,
            TokenRequest tokenRequest, OAuth2Client oAuth2Client) {
        return checkIfFingerPrintClaimsRequired(tokenRequest, oAuth2Client)
                .thenCompose(isRequired -> {
                    // The check future only ever yields true or false, so anything but true means
                    // the context passes through untouched.
                    if (Boolean.TRUE.equals(isRequired)) {
                        // Validation must finish before the claim is built, because a failed
                        // validation stops the chain before addFingerprintClaim runs.
                        return fingerprintGenerationCriteriaValidator.validate(oauth2AuthenticationContext, tokenRequest, oAuth2Client)
                                .thenCompose(voidResult -> addFingerprintClaim(tokenRequest, oauth2AuthenticationContext));
                    }
                    return CompletableFuture.completedFuture(oauth2AuthenticationContext);
                });
    }

    private CompletableFuture<Boolean> checkIfFingerPrintClaimsRequired(TokenRequest tokenRequest, OAuth2Client oAuth2Client) {
        // Client-credentials calls from a client that holds the system scope never get a
        // fingerprint, whatever the tenant or client settings are, and they skip the tenant lookup
        // entirely.
        if (tokenRequest.getGrantType().equals(GrantType.CLIENT_CREDENTIALS) &&
                oAuth2Client.scopes().contains(Scope.SYSTEM.toString())) {
            log.info("[checkIfFingerPrintClaimsRequired] Request for client credentials with system scope.");
            return CompletableFuture.completedFuture(false);
        }
        return tenantConfigProvider
                .fetchTenantConfig(tokenRequest.getTenantId(), "orgEnableTokenFingerprint")
                .thenApplyAsync(configValue -> {
                    log.debug("[checkIfFingerPrintClaimsRequired] Token Fingerprint - Orgconfig enabled {}, clientconfig enabled {}",
                            configValue, oAuth2Client.isEnableAccessTokenFingerprint());
                    // parseBoolean gives false for null or any text other than "true" (case
                    // ignored), so a missing tenant setting turns fingerprints off. For example,
                    // "TRUE" with the client flag on gives true, while "yes" gives false.
                    return Boolean.parseBoolean(configValue) && oAuth2Client.isEnableAccessTokenFingerprint();
                }, executor);
    }

    private CompletableFuture<OAuth2AuthenticationContext> addFingerprintClaim(TokenRequest tokenRequest,
            OAuth2AuthenticationContext oauth2AuthenticationContext) {
        // For refresh-token grants the context is returned unchanged and no config is read.
        if (tokenRequest.getGrantType().equals(GrantType.REFRESH_TOKEN)) {
            log.debug("Fingerprint will be picked up from refresh token context");
            return  CompletableFuture.completedFuture(oauth2AuthenticationContext);
        }

        OAuth2RequestContext oAuth2RequestContext = oauth2AuthenticationContext.getoAuth2RequestContext();
        // A missing request context simply means no network range is used.
        final UUID networkRange = oAuth2RequestContext == null ? null : oAuth2RequestContext.getFingerprintNetworkRange();

        return tenantConfigProvider
                .fetchTenantConfig(tokenRequest.getTenantId(), "tokenFingerprintConfig")
                .thenApplyAsync(configValue -> {
                    // A blank or missing config leaves the fingerprint unset, but the future still
                    // completes normally.
                    if (StringUtils.isNotBlank(configValue)) {
                        try {
                            TokenFingerprintConfig fingerprintConfig = objectMapper.readValue(configValue, TokenFingerprintConfig.class);
                            // When the builder returns an empty Optional, orElse(null) stores null
                            // as the fingerprint.
                            oauth2AuthenticationContext.getoAuth2ClientAuthenticationContext().setFingerprint(
                                    generateFingerprintClaim(tokenRequest,
                                            fingerprintConfig.getUserAgent(),
                                            fingerprintConfig.getIpAddress(),
                                            fingerprintConfig.getMonitoringMode(),
                                            networkRange).orElse(null));
                            log.info("[addFingerprintClaim] Fingerprintclaim added, client : {}, tenant : {}", tokenRequest.getClientId(), tokenRequest.getTenantId());
                        } catch (JsonProcessingException e) {
                            log.error("[addFingerprintClaim] Exception during fingerprint config parsing. Skipping fingerprint generation", e);
                        }
                    }
                    return oauth2AuthenticationContext;
                }, executor);
    }

    Optional<String> generateFingerprintClaim(TokenRequest tokenRequest, boolean includeUserAgent, boolean includeIpAddress,
                                              boolean monitoringMode, UUID networkRange) {
        // The builder's third flag is on only when the IP is included and a range exists. For
        // example, includeIpAddress true with a null networkRange gives false.
        FingerprintBuilder fingerprintBuilder = new FingerprintBuilder(includeUserAgent, includeIpAddress, includeIpAddress && (networkRange != null), monitoringMode)
                .withUserAgent(tokenRequest.getUserAgent())
                .withIpAddress(tokenRequest.getRequestIp());

        // The range is attached only when present, which matches the flag computed above.
        if (networkRange != null) {
            fingerprintBuilder.withNetworkRange(networkRange);
        }
        return fingerprintBuilder.build();
    }
}
