/*
 * Exchanges an OAuth2 authorization code for a token, checking that the exchange is consistent
 * with the authorize request that produced the code. grant first runs validate, which applies the
 * base checks, requires a code and checks the code_verifier parameter. It then looks up the
 * authentication context stored for the code and checks that the redirect URI and client id match.
 * Next it adds a fingerprint claim and an overflow threshold, re-evaluates scope, verifies the
 * code_verifier against the stored code challenge, and generates the token. Both PKCE stages
 * depend on getPKCEFeatureFlagForTenant, and most stages run on the shared executor.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2AuthorizationCodeService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.config.TenantConfigProvider;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidCodeException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRequestException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.metrics.DeviceRegistrationMetricsPublisher;
import com.vmware.vidm.accesscontrol.model.CodeChallengeMethod;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationCodeTokenGranter extends AbstractTokenGranter {
    private static final Logger log = LoggerFactory.getLogger(AuthorizationCodeTokenGranter.class);
    /**
     * Supplies the authentication context recorded at authorize time for a tenant, client id and
     * code.
     */
    private final OAuth2AuthorizationCodeService oAuth2AuthorizationCodeService;
    /**
     * Called only after a token has been generated for a context marked as a device registration.
     */
    private final DeviceRegistrationMetricsPublisher deviceRegistrationMetricsPublisher;
    /**
     * Used only to read the tenant's "orgEnablePKCESupport" setting when PKCE is not enforced
     * service-wide.
     */
    private final TenantConfigProvider tenantConfigProvider;

    @Autowired
    public AuthorizationCodeTokenGranter(
            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
            final TokenService tokenService,
            final OAuth2ClientService oauth2ClientService,
            final OAuth2AuthorizationCodeService oAuth2AuthorizationCodeService,
            final ServiceConfigProperties serviceConfigProperties,
            final EffectiveRulesService effectiveRulesService,
            final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
            final DeviceRegistrationMetricsPublisher deviceRegistrationMetricsPublisher,
            final TenantConfigProvider tenantConfigProvider,
            final ExternalTokenService externalTokenService
    ) {
        // The base class keeps the executor, token service, client service and the other shared
        // collaborators that the methods below use through inherited fields.
        super(executor, tokenService, oauth2ClientService, serviceConfigProperties, effectiveRulesService,
                effectiveRulesInTokenMapper, externalTokenService);
        this.oAuth2AuthorizationCodeService = oAuth2AuthorizationCodeService;
        this.deviceRegistrationMetricsPublisher = deviceRegistrationMetricsPublisher;
        this.tenantConfigProvider = tenantConfigProvider;
    }

    @Override
    public CompletableFuture<OAuth2Token> grant(TokenRequest tokenRequest) {
        // Any exception thrown in a stage completes the returned future exceptionally and skips
        // every later stage. The redirect URI and client id checks therefore run before
        // fingerprinting, scope evaluation, PKCE comparison and token generation. The PKCE
        // comparison needs the context produced by getOAuth2Authorization, so it cannot move into
        // validate.
        return
                validate(tokenRequest).thenComposeAsync(oAuth2Client ->
                        oauth2ClientService.setPublicClientFlagInfo(oAuth2Client), executor).thenComposeAsync(oAuth2Client ->
                                getOAuth2Authorization(oAuth2Client, tokenRequest)
                                        .thenApply(oauth2AuthenticationContext -> validateRedirectURI(tokenRequest, oauth2AuthenticationContext))
                                        .thenApply(oauth2AuthenticationContext -> {
                                            // The client id sent to the token endpoint must equal
                                            // the one stored with the code. StringUtils.equals
                                            // counts two nulls as equal and a single null as a
                                            // mismatch.
                                            if (!StringUtils.equals(tokenRequest.getClientId(),
                                                    oauth2AuthenticationContext.getoAuth2ClientAuthenticationContext().getClientId())) {
                                                log.warn("Client id in request does not match client id in authorize request");
                                                throw InvalidGrantException.forInvalidClient();
                                            }
                                            return oauth2AuthenticationContext;
                                        })
                                        .thenCompose(oauth2AuthenticationContext ->
                                                addFingerPrintingClaim(oauth2AuthenticationContext,
                                                        tokenRequest, oAuth2Client)
                                        )
                                        .thenCompose(oauth2AuthenticationContext ->
                                                addTokenOverflowThreshold(oauth2AuthenticationContext, oAuth2Client))
                                        .thenApply(this::evaluateScope)
                                        .thenComposeAsync(oauth2AuthenticationContext ->
                                                // validate the code_verifier
                                                // present in the request against
                                                // the code challenge associated
                                                // with authorization code.
                                                // Check PKCE feature flag
                                                compareCodeVerifierForPkce(tokenRequest,
                                                        oauth2AuthenticationContext, oAuth2Client)
                                                , executor)
                                        .thenComposeAsync(oauth2AuthenticationContext ->
                                                generateToken(tokenRequest.getGrantType(), tokenRequest.getTenantId(),
                                                        oAuth2Client,
                                                        oauth2AuthenticationContext,
                                                        tokenRequest.getTenantUriNormalizer(),
                                                        getTokenFingerprintMetadata(tokenRequest, oAuth2Client)
                                                ).thenApplyAsync(token -> {
                                                    // The metric is published only once generateToken
                                                    // has succeeded, so failed grants are never counted
                                                    // as registrations.
                                                    if (oauth2AuthenticationContext.getoAuth2ClientAuthenticationContext()
                                                        .isDeviceRegistration()) { deviceRegistrationMetricsPublisher.publishSuccessfulDeviceRegistrationMetrics(); }
                                                    return token;
                                                }, executor)
                                        , executor), executor);
    }

    /**
     * Runs after the code has been looked up, because the stored challenge and method come from
     * the authorize request. With the flag on, the checks apply in order. A confidential client
     * without enforcement and with no challenge on either side passes untouched. The same kind of
     * client fails if only one side is present. A confidential client with enforcement fails if no
     * challenge is stored. Every remaining case needs the stored challenge to equal the generated
     * one. With the flag off, only public clients are rejected.
     */
    private CompletableFuture<OAuth2AuthenticationContext> compareCodeVerifierForPkce(
            final TokenRequest tokenRequest,
            final OAuth2AuthenticationContext oauth2AuthenticationContext,
            OAuth2Client oAuth2Client) {
        return getPKCEFeatureFlagForTenant(tokenRequest)
                .thenApplyAsync(isPKCEFeatureEnforced -> {
                    if (Boolean.TRUE.equals(isPKCEFeatureEnforced)) {
                        String codeChallengeMethod = oauth2AuthenticationContext
                                .getoAuth2ClientAuthenticationContext()
                                .getCodeChallengeMethod();
                        String codeChallenge = oauth2AuthenticationContext
                                .getoAuth2ClientAuthenticationContext().getCodeChallenge();
                        // A null result means no challenge could be computed, and the checks below
                        // treat it the same as a blank stored challenge.
                        String generatedCodeChallenge = generateCodeChallenge(tokenRequest.getCodeVerifier(),
                                codeChallengeMethod);
                        // Example: a confidential, non-enforced client that sent no code_challenge
                        // and no code_verifier gives a null generated value and a blank stored
                        // value, so the context is returned without comparison.
                        if (isConfidentialClientInNonPkceTokenFlow(oAuth2Client,
                                codeChallenge, generatedCodeChallenge)) {
                            return oauth2AuthenticationContext;
                        }
                        // Example: a challenge was stored at authorize time but the token request
                        // omits code_verifier, so the generated value is null and the grant is
                        // refused rather than silently skipping PKCE.
                        if (isConfidentialClientInDynamicallyInitiatedPkceFlowMissingPkceQueryParameters(
                                oAuth2Client, codeChallenge, generatedCodeChallenge)) {
                            log.warn("for a confidential client without pkce enforced, either code challenge from DB or " +
                                    "generated via token request is blank. Token cannot be granted.");
                            throw InvalidGrantException.forInvalidCodeChallenge();
                        }
                        if (isConfidentialClientWithPkceEnforcedButNoCodeChallengeAssociationInDb(
                                oAuth2Client, codeChallenge)) {
                            log.warn("for a confidential client with pkce enforced, code challenge from DB is blank. Token cannot be granted.");
                            throw InvalidGrantException.forInvalidCodeChallenge();
                        }
                        // Public clients always reach this check, so a public client without a
                        // stored challenge fails here. The match is exact and case-sensitive
                        // against the base64url string.
                        if (codeChallenge == null || !codeChallenge.equals(generatedCodeChallenge)) {
                            log.warn("code_verifier does not generate the correct code_challenge associated with auth code. " +
                                    "Token cannot be granted.");
                            throw InvalidGrantException.forInvalidCodeChallenge();
                        }
                    } else if (isPublicClientWithFeatureFlagDisabled(oAuth2Client, isPKCEFeatureEnforced)) {
                        log.warn("Invalid public client as the PKCE feature flag is disabled ." +
                                "Token cannot be granted.");
                        throw InvalidGrantException.forInvalidPublicClient();
                    }
                    log.info("PKCE code verification is successful");
                    return oauth2AuthenticationContext;
                }, executor);
    }

    /**
     * True for confidential clients without enforcement that used no PKCE at all, which is the one
     * case allowed to skip the comparison.
     */
    private static boolean isConfidentialClientInNonPkceTokenFlow(OAuth2Client oAuth2Client, String codeChallenge,
            String generatedCodeChallenge) {
        return isConfidentialClientWithoutPkceEnforcement(oAuth2Client) &&
                areBothCodeChallengesBlank(codeChallenge, generatedCodeChallenge);
    }

    /**
     * Evaluated only after the both-blank case has returned, so here it matches exactly one blank
     * side for a confidential client without enforcement.
     */
    private static boolean isConfidentialClientInDynamicallyInitiatedPkceFlowMissingPkceQueryParameters(
            OAuth2Client oAuth2Client, String codeChallenge, String generatedCodeChallenge) {
        return isConfidentialClientWithoutPkceEnforcement(oAuth2Client) &&
                isAnyCodeChallengeBlank(codeChallenge, generatedCodeChallenge);
    }

    private static boolean isConfidentialClientWithPkceEnforcedButNoCodeChallengeAssociationInDb(
            OAuth2Client oAuth2Client, String codeChallenge) {
        // A client with enforcement must have stored a challenge at authorize time; a verifier
        // alone is not enough.
        return isConfidentialClientWithPkceEnforcement(oAuth2Client) && StringUtils.isBlank(codeChallenge);
    }

    private static boolean isPublicClientWithFeatureFlagDisabled(OAuth2Client oAuth2Client,
            Boolean isPKCEFeatureEnforced) {
        // Unboxes the flag, which is false on this branch.
        return !isPKCEFeatureEnforced && oAuth2Client.isPublicClient();
    }

    private static boolean areBothCodeChallengesBlank(String codeChallenge, String generatedCodeChallenge) {
        return StringUtils.isBlank(codeChallenge) && StringUtils.isBlank(generatedCodeChallenge);
    }

    private static boolean isAnyCodeChallengeBlank(String codeChallenge, String generatedCodeChallenge) {
        return StringUtils.isBlank(codeChallenge) || StringUtils.isBlank(generatedCodeChallenge);
    }

    private static boolean isConfidentialClientWithoutPkceEnforcement(OAuth2Client oAuth2Client) {
        // Public clients fall outside both confidential predicates and are checked only by the
        // final equality test.
        return !oAuth2Client.isPublicClient() && !oAuth2Client.isPkceEnforced();
    }

    private static boolean isConfidentialClientWithPkceEnforcement(OAuth2Client oAuth2Client) {
        return !oAuth2Client.isPublicClient() && oAuth2Client.isPkceEnforced();
    }

    @Nullable
    private String generateCodeChallenge(final String codeVerifier, final String codeChallengeMethod) {
        String algorithmName = CodeChallengeMethod.find(codeChallengeMethod);
        if (StringUtils.isBlank(algorithmName)) {
            // A blank method is the normal case when no PKCE was used at authorize time, so only a
            // non-blank, unsupported method is logged.
            if (StringUtils.isNotBlank(codeChallengeMethod)) {
                log.warn("cannot generate code challenge as unsupported code challenge method {} "
                        + "is present", codeChallengeMethod);
            }
            return null;
        }
        if (StringUtils.isBlank(codeVerifier)) {
            log.warn("cannot generate code challenge as token request does not contain the code_verifier query parameter");
            return null;
        }
        try {
            // With US_ASCII, any non-ASCII character becomes a replacement byte, so such a
            // verifier cannot reproduce a challenge made from its real bytes.
            byte[] codeVerifierBytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
            // A new MessageDigest is obtained per call, so no digest state is shared between
            // concurrent requests.
            MessageDigest md = MessageDigest.getInstance(algorithmName);
            md.update(codeVerifierBytes);
            return Base64.encodeBase64URLSafeString(md.digest());

        } catch (NoSuchAlgorithmException e) {
            log.error("Code challenge algorithm {} is not present", algorithmName);
            return null;

        }
    }

    /**
     * Evaluate if the user consented scope in the original authorize call
     * has been reduced on the client or system. This method also set the scope
     * of the OAuth2AuthenticationContext.
     */
    @Override
    protected OAuth2AuthenticationContext evaluateScope(
            OAuth2AuthenticationContext oauth2AuthenticationContext) {
        // Uses the scope from the authorize request as the baseline for the base class comparison,
        // rather than the scope in the token request.
        return evaluateScope(oauth2AuthenticationContext,
                oauth2AuthenticationContext.getOAuth2ScopeContext().getAuthorizeRequestScope());
    }

    @Override
    protected CompletableFuture<OAuth2AuthenticationContext> getOAuth2Authorization(
            OAuth2Client oAuth2Client, TokenRequest tokenRequest) {

        // The context is keyed by tenant, client id and code from the token request. A context
        // stored under another client is only rejected later by the explicit client id check in
        // grant.
        return oAuth2AuthorizationCodeService.consumeAuthorizationCode(tokenRequest.getTenantId(),
                tokenRequest.getClientId(), tokenRequest.getCode())
                .thenApply(oAuth2AuthenticationContext -> {
                    // Records the presented code on the user context and replaces the request
                    // context with one carrying only the skip-add-token flag from this request.
                    oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext()
                            .setAuthorizationCode(tokenRequest.getCode());
                    oAuth2AuthenticationContext.withOAuth2RequestContext(
                            new OAuth2RequestContext()
                                    .withSkipAddToken(tokenRequest.isSkipAddToken()));
                    // Splits the scopes the user consented to on any run of whitespace and drops
                    // empties, so "openid  profile " becomes [openid, profile].
                    List<String> scopesInClaim = Splitter
                            .on(CharMatcher.whitespace())
                            .omitEmptyStrings()
                            .trimResults()
                            .splitToList(
                                    oAuth2AuthenticationContext
                                            .getoAuth2UserAuthenticationContext()
                                            .getUserTokenClaims().getScope());
                    // Gives scope evaluation its three inputs: the scope asked for now, the
                    // client's configured scopes and the user's consented scopes.
                    oAuth2AuthenticationContext.getOAuth2ScopeContext()
                            .withTokenRequestScope(tokenRequest.getScope())
                            .withClientScope(oAuth2Client.scopes())
                            .withUserScope(scopesInClaim);
                    return oAuth2AuthenticationContext;
                });

    }

    @Override
    public CompletableFuture<OAuth2Client> validate(TokenRequest tokenRequest) {
        // A blank code fails with InvalidCodeException before the PKCE parameter checks, which
        // then run on the executor.
        return super.validate(tokenRequest).thenApplyAsync(oAuth2Client -> {
            if (StringUtils.isBlank(tokenRequest.getCode())) {
                log.warn("Authorization Code is missing");
                throw InvalidCodeException.missingCode();
            }
            // OAuth2AuthorizationCode will be validated separately

            return oAuth2Client;
        }, executor).thenComposeAsync(oAuth2Client ->
                validateCodeVerifierParameterForPkce(oAuth2Client, tokenRequest), executor)
                ;

    }

    /**
     * Checks only that the verifier parameter is present and long enough. Whether it matches the
     * stored challenge is decided later in compareCodeVerifierForPkce.
     */
    private CompletableFuture<OAuth2Client> validateCodeVerifierParameterForPkce(OAuth2Client oAuth2Client,
            TokenRequest tokenRequest) {
        if (StringUtils.isNotBlank(tokenRequest.getCodeVerifier())) {
            log.info("Token request is associated with PKCE code_verifier query parameter for the oauth2client client id {}",
                    oAuth2Client.getClientId());
        }
        // for clients with pkce enforced, the code_verifier query param is required.
        // validate the query param length as per PKCE specs
        // rejected if mismatch.
        return getPKCEFeatureFlagForTenant(tokenRequest).thenApplyAsync(isPKCEFeatureEnforced -> {
            // only continue if thee PKCE feature is turned on for the tenant !
            if (Boolean.TRUE.equals(isPKCEFeatureEnforced)) {
                String codeVerifierInRequest = tokenRequest.getCodeVerifier();
                // With the flag on, a client with enforcement must send a verifier. Clients
                // without enforcement may omit it here, and the later comparison decides their
                // case.
                if (oAuth2Client.isPkceEnforced() && StringUtils.isBlank(codeVerifierInRequest)) {
                    log.warn("code_verifier is missing for PKCE enforced client");
                    throw InvalidRequestException.forMissingCodeVerifier();
                }
                // The minimum length is 43 characters, so a 42-character verifier is rejected. No
                // upper bound or character set is checked here.
                if (StringUtils.isNotBlank(codeVerifierInRequest) && codeVerifierInRequest.length() < 43) {
                    log.warn("code_verifier length is incorrect");
                    throw InvalidRequestException.forInvalidCodeVerifierLength();
                }
            }

            return oAuth2Client;
        }, executor);
    }

    private CompletableFuture<Boolean> getPKCEFeatureFlagForTenant(final TokenRequest tokenRequest) {
        // When PKCE is enforced service-wide, the flag is TRUE without any tenant lookup, and
        // every tenant is treated as enabled.
        if (oauth2ClientService.isPkceEnforced()) {
            return CompletableFuture.completedFuture(Boolean.TRUE);
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other value,
        // including null, turns the flag off.
        return tenantConfigProvider.fetchTenantConfig(tokenRequest.getTenantId(),
                "orgEnablePKCESupport")
                .thenApplyAsync(Boolean::parseBoolean, executor);
    }

    private OAuth2AuthenticationContext validateRedirectURI(TokenRequest tokenRequest,
                                                            OAuth2AuthenticationContext oAuth2AuthenticationContext) {
        // The token request must repeat the redirect URI from the authorize request exactly. Both
        // being null counts as a match, and any difference fails the grant with
        // InvalidGrantException.
        if (!StringUtils.equals(tokenRequest.getRedirectURI(),
                oAuth2AuthenticationContext
                        .getoAuth2ClientAuthenticationContext().getRedirectUri())) {
            log.warn("Redirect url in request {} does not match redirect url in authorize request {}",
                    tokenRequest.getRedirectURI(),
                    oAuth2AuthenticationContext
                            .getoAuth2ClientAuthenticationContext().getRedirectUri());
            throw InvalidGrantException.forInvalidRedirectUrl();
        }
        return oAuth2AuthenticationContext;
    }
}
